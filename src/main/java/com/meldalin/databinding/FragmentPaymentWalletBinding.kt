package com.meldalin.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.meldalin.BR
import com.meldalin.R
import com.meldalin.ui.payment.wallet.PaymentWalletViewModel

/**
 * Hand-written binding of R.layout.fragment_payment_wallet (the wallet screen). `viewModel`
 * takes the back arrow's and the top-up button's clicks.
 */
class FragmentPaymentWalletBinding(bindingComponent: DataBindingComponent?, root: View) :
    ViewDataBinding(bindingComponent as Any?, root, 0) {

    val imageView2: ImageView = root.findViewById(R.id.imageView2)
    val tabs: TabLayout = root.findViewById(R.id.tabs)
    val walletListRV: RecyclerView = root.findViewById(R.id.walletListRV)
    val txtAddWallet: TextView = root.findViewById(R.id.txtAddWallet)
    val btnAddWallet: Button = root.findViewById(R.id.btnAddWallet)
    val txtWalletBalance: TextView = root.findViewById(R.id.txtWalletBalance)
    val txtMessage: TextView = root.findViewById(R.id.txtMessage)
    val btnTopUp: Button = root.findViewById(R.id.btnTopUp)
    val depositPaidLayout: LinearLayout = root.findViewById(R.id.depositPaidLayout)
    val txtDeposit: TextView = root.findViewById(R.id.txtDeposit)
    val txtPaymentMethodHeader: TextView = root.findViewById(R.id.txtPaymentMethodHeader)
    val paymentMethodLayout: LinearLayout = root.findViewById(R.id.paymentMethodLayout)
    val paymentMehtodRV: RecyclerView = root.findViewById(R.id.paymentMehtodRV)
    val btnAddCreditCard: TextView = root.findViewById(R.id.btnAddCreditCard)
    val txtShowAll: TextView = root.findViewById(R.id.txtShowAll)
    val transactionsListRV: RecyclerView = root.findViewById(R.id.transactionsListRV)

    private var dirty = true
    var viewModel: PaymentWalletViewModel? = null
        set(value) {
            field = value
            synchronized(this) { dirty = true }
            requestRebind()
        }

    init {
        setRootTag(root)
        invalidateAll()
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId == BR.viewModel) {
            viewModel = value as PaymentWalletViewModel?
            return true
        }
        return false
    }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean = false

    override fun executeBindings() {
        val model: PaymentWalletViewModel?
        synchronized(this) {
            dirty = false
            model = viewModel
        }
        imageView2.setOnClickListener(model?.let { View.OnClickListener { model.onBackHandle() } })
        btnTopUp.setOnClickListener(model?.let { View.OnClickListener { model.onAddMoneyHandle() } })
    }

    override fun invalidateAll() {
        synchronized(this) { dirty = true }
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean = synchronized(this) { dirty }
}
