package com.meldalin.utils

import android.app.Activity
import android.content.Intent
import com.meldalin.R
import com.meldalin.sdk.api.response.Auth
import com.stripe.android.ConfirmPaymentParams
import com.stripe.android.PaymentOutcome
import com.stripe.android.PaymentResult
import com.stripe.android.Stripe

/**
 * Confirms the payment intents the backend starts (saved card, iDEAL, Bancontact) with Stripe
 * and tells the outcome to the listener of the last confirmation. The answers come back through
 * the activity's onActivityResult: iDEAL with [IDEAL_REQUEST_CODE] to [handleStripeIdealPaymentData],
 * the others to [handleResultData].
 */
class StripeHelper(private val activity: Activity) {

    private var listener: OnListener? = null

    /** Confirms the intent of [clientSecret] with the saved card [paymentMethodId]; [status] is the intent's, "requires_confirmation". */
    fun confirmPayment(publishableKey: String?, status: String, paymentMethodId: String, clientSecret: String, listener: OnListener) {
        this.listener = listener
        Stripe(publishableKey.orEmpty()).confirmPayment(activity, ConfirmPaymentParams(clientSecret, "card", paymentMethodId = paymentMethodId))
    }

    /** Pays the intent of [clientSecret] by iDEAL at [bankName], billed to [auth]'s user. */
    fun confirmIdealPayment(publishableKey: String?, clientSecret: String, auth: Auth, bankName: String, listener: OnListener) {
        this.listener = listener
        val params = ConfirmPaymentParams(clientSecret, "ideal", bank = bankName, billingName = auth.name, billingEmail = auth.email)
        Stripe(publishableKey.orEmpty()).confirmPayment(activity, params, IDEAL_REQUEST_CODE)
    }

    /** Pays the intent of [clientSecret] by Bancontact, billed to [auth]'s user. */
    fun confirmBanContactPayment(publishableKey: String?, clientSecret: String, auth: Auth, listener: OnListener) {
        this.listener = listener
        val params = ConfirmPaymentParams(clientSecret, "bancontact", billingName = auth.name, billingEmail = auth.email)
        Stripe(publishableKey.orEmpty()).confirmPayment(activity, params)
    }

    fun handleStripeIdealPaymentData(data: Intent?) {
        Stripe.getPaymentResult(data)?.let { report(it) }
    }

    fun handleResultData(requestCode: Int, data: Intent) {
        if (requestCode == Stripe.PAYMENT_REQUEST_CODE) {
            Stripe.getPaymentResult(data)?.let { report(it) }
        }
    }

    private fun report(result: PaymentResult) {
        val listener = listener ?: return
        this.listener = null
        when (result.outcome) {
            PaymentOutcome.SUCCEEDED -> {
                if (result.params.method == "ideal") listener.onIdealPaymentSuccess(result.params.clientSecret)
                listener.onSuccess()
            }
            PaymentOutcome.CANCELED -> listener.onFailure(activity.getString(R.string.payment_wallet_payment_canceled))
            PaymentOutcome.FAILED -> listener.onFailure(activity.getString(R.string.there_is_some_issue_with_payment))
        }
    }

    interface OnListener {
        fun onSuccess()
        fun onFailure(message: String)
        fun onIdealPaymentSuccess(token: String)
    }

    companion object {
        const val IDEAL_REQUEST_CODE = 10101
    }
}
