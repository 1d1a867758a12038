/*
 * Holds the wallet screen's views, each found once by id, and on every execution of the binding
 * replaces two click listeners from the current model. The tabs, lists and texts are only looked
 * up here, with no values bound. A view absent from the layout throws NullPointerException at
 * construction, as every field is non-null.
 */
package com.meldalin.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.meldalin.R
import com.meldalin.ui.payment.wallet.PaymentWalletViewModel

/**
 * Hand-written binding of R.layout.fragment_payment_wallet (the wallet screen). `viewModel`
 * takes the back arrow's and the top-up button's clicks.
 */
class FragmentPaymentWalletBinding(bindingComponent: DataBindingComponent?, root: View) :
    ViewModelBinding<PaymentWalletViewModel>(bindingComponent, root) {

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

    override fun bind(model: PaymentWalletViewModel?) {
        // With no model the listener becomes null, which clears one left by an earlier model so
        // taps do nothing. Otherwise the lambda captures this model, so a new model takes effect
        // only once the binding executes again.
        imageView2.setOnClickListener(model?.let { View.OnClickListener { model.onBackHandle() } })
        btnTopUp.setOnClickListener(model?.let { View.OnClickListener { model.onAddMoneyHandle() } })
    }
}
