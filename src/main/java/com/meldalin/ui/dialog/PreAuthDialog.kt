/*
 * Lets the rider choose how to pay. It lists the saved payment methods from meldalinApp and, when
 * the config counts as Stripe, adds fixed wallet entries and a card-choice button. A YooMoney
 * button appears for paymentType 2. Picks close the dialog and are passed to listener. The list is
 * rebuilt whenever meldalinApp's paymentMethod LiveData changes or onHandleActivityResult is
 * called.
 */
package com.meldalin.ui.dialog

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.meldalin.R
import com.meldalin.adapter.PaymentCardAdapter
import com.meldalin.sdk.api.response.BankName
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.sdk.extensions.visible
import com.meldalin.sdk.utils.Session
import com.meldalin.utils.MeldalinApp

/**
 * Asks how to pay the deposit ([type] 0) or a top-up ([type] 1): the saved methods of
 * [meldalinApp] and, by the config's paymentType, Google Pay, iDEAL and Bancontact (Stripe) or
 * YooMoney. A pick closes the dialog and goes to [listener] (onPayDeposit for type 0,
 * onAddMoney for type 1; YooMoney to onPayViaYanDex).
 */
class PreAuthDialog : DialogFragment() {

    companion object {
        fun newInstance(): PreAuthDialog = PreAuthDialog().apply { arguments = Bundle() }
    }

    /**
     * meldalinApp and session must be assigned before the dialog is shown, or the first access in
     * onViewCreated throws.
     */
    lateinit var meldalinApp: MeldalinApp
    lateinit var session: Session
    /**
     * Only 0 is treated as a deposit; any other value is handled as a top-up.
     */
    var type = 0
    var listener: OnListener? = null

    /**
     * Lazy because requireContext works only after the fragment is attached.
     */
    private val paymentCardAdapter by lazy { PaymentCardAdapter(requireContext(), session) }

    /** 2: YooMoney, 3: third-party page, 4: Checkout, anything else: Stripe. */
    private val isStripe: Boolean
        get() = session.config?.paymentType !in listOf(2, 3, 4)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_pre_auth, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.txtTitle).text = getString(if (type == 0) R.string.deposit else R.string.topup)
        view.findViewById<TextView>(R.id.txtMessage).text =
            getString(if (type == 0) R.string.please_proceed_with_deposit else R.string.please_proceed_with_top_up)

        paymentCardAdapter.setDisplayType("PreAuth")
        paymentCardAdapter.setOnItemClickListener(object : PaymentCardAdapter.OnItemClickListener {
            override fun onItemClick(paymentMethod: PaymentMethod) {
                dismiss()
                // The payment method is passed on unchanged, including the fixed wallet entries.
                if (type == 0) listener?.onPayDeposit(paymentMethod) else listener?.onAddMoney(paymentMethod)
            }
        })
        view.findViewById<RecyclerView>(R.id.paymentMethodsRV).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = paymentCardAdapter
        }

        if (session.config?.paymentType == 2) {
            view.findViewById<View>(R.id.btnYooMoney).apply {
                visible()
                setOnClickListener {
                    dismiss()
                    listener?.onPayViaYanDex()
                }
            }
        }
        if (isStripe) {
            view.findViewById<View>(R.id.btnChooseCard).apply {
                visible()
                setOnClickListener {
                    // Passes the stored method's id, or an empty one when none is stored.
                    meldalinApp.presentPaymentMethodSelection(requireActivity(), session.paymentMethod?.id.orEmpty())
                }
            }
        }
        view.findViewById<View>(R.id.btnCancel).setOnClickListener { dismiss() }

        showPaymentMethods()
        // Observing with the view's lifecycle stops the updates when the view is destroyed. The
        // direct call above fills the list even before the LiveData has a value.
        meldalinApp.paymentMethod.observe(viewLifecycleOwner) { showPaymentMethods() }
    }

    private fun showPaymentMethods() {
        // The LiveData's list is copied, so the appended wallet entries never reach it, and
        // rebuilding on each change cannot add duplicates.
        val paymentMethods = ArrayList(meldalinApp.paymentMethod.value.orEmpty())
        if (isStripe) {
            // The first argument is a fixed id that marks each wallet entry, and brand holds its
            // display name.
            paymentMethods += PaymentMethod("GooglePay", brand = getString(R.string.payment_wallet_google_pay))
            paymentMethods += PaymentMethod("IdealPayment123", brand = getString(R.string.payment_wallet_ideal))
            paymentMethods += PaymentMethod("BanContact123", brand = getString(R.string.payment_wallet_bancontact))
        }
        paymentCardAdapter.setPaymentCardList(paymentMethods)
    }

    /** A card picked in Stripe's selection becomes the marked one: show the list again. */
    fun onHandleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The parameters are ignored: any result just redraws the list, and only while the view
        // exists.
        if (isAdded && view != null) showPaymentMethods()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, including after a pick, so listener gets onDismiss as well as
        // the pick callback.
        listener?.onDismiss()
    }

    /**
     * This dialog calls only onPayDeposit, onAddMoney, onPayViaYanDex and onDismiss.
     */
    interface OnListener {
        fun onPayDeposit(paymentMethod: PaymentMethod?)
        fun onPayPromo(paymentMethod: PaymentMethod?)
        fun onAddMoney(paymentMethod: PaymentMethod?)
        fun onSelectBank()
        fun onPayViaIdealPayment(type: Int, selectedBank: BankName)
        fun onPayViaYanDex()
        fun onBanContact()
        fun onDismiss()
    }
}
