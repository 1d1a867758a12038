/*
 * Binds the card form layout by hand: the constructor finds the Checkout form and progress bar
 * once and tags the root. Every binding hook does nothing, so it reports no pending work and
 * accepts no variable. The inflate method builds it with no parent view.
 */
package com.meldalin.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.checkout.android_sdk.PaymentForm
import com.meldalin.R

/**
 * Hand-written binding of R.layout.activity_add_checkout_payment (the Checkout card form); it
 * has no variables.
 */
class ActivityAddCheckoutPaymentBinding(bindingComponent: DataBindingComponent?, root: View) :
    ViewDataBinding(bindingComponent as Any?, root, 0) {

    val mPaymentForm: PaymentForm = root.findViewById(R.id.mPaymentForm)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)

    init {
        // Tagging the root lets DataBindingUtil.getBinding on that view return this binding.
        setRootTag(root)
    }

    /**
     * Returning false tells callers that the variable was not taken.
     */
    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean = false

    override fun executeBindings() = Unit

    override fun invalidateAll() = Unit

    override fun hasPendingBindings(): Boolean = false

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityAddCheckoutPaymentBinding =
            ActivityAddCheckoutPaymentBinding(null, inflater.inflate(R.layout.activity_add_checkout_payment, null, false))
    }
}
