// Stand-in for Stripe's Android SDK (payments): not the vendor's code, written from the app's calls.
package com.stripe.android

import android.app.Activity
import android.content.Intent
import com.stripe.android.view.PaymentAuthActivity
import java.io.Serializable

/**
 * What to confirm on the payment intent of [clientSecret]: a saved card ([paymentMethodId]),
 * an iDEAL [bank] or Bancontact, paid by [billingName]/[billingEmail].
 */
data class ConfirmPaymentParams(
    val clientSecret: String,
    val method: String,
    val paymentMethodId: String? = null,
    val bank: String? = null,
    val billingName: String? = null,
    val billingEmail: String? = null
) : Serializable

enum class PaymentOutcome { SUCCEEDED, FAILED, CANCELED }

/** How a confirmation ended, and what was confirmed. */
data class PaymentResult(val outcome: PaymentOutcome, val params: ConfirmPaymentParams)

/** Confirms payment intents with the publishable key, through the confirmation screen. */
class Stripe(private val publishableKey: String) {

    /** Opens the confirmation of [params]; its [PaymentResult] comes back to [activity] with [requestCode]. */
    fun confirmPayment(activity: Activity, params: ConfirmPaymentParams, requestCode: Int = PAYMENT_REQUEST_CODE) {
        activity.startActivityForResult(PaymentAuthActivity.newIntent(activity, publishableKey, params), requestCode)
    }

    companion object {
        const val API_VERSION = "2020-08-27"
        const val PAYMENT_REQUEST_CODE = 50000

        /** The result a confirmation screen answered in [data], or null when [data] is not one. */
        @Suppress("DEPRECATION")
        fun getPaymentResult(data: Intent?): PaymentResult? {
            val params = data?.getSerializableExtra(PaymentAuthActivity.EXTRA_PARAMS) as? ConfirmPaymentParams ?: return null
            val outcome = data.getStringExtra(PaymentAuthActivity.EXTRA_OUTCOME) ?: return null
            return PaymentResult(PaymentOutcome.valueOf(outcome), params)
        }
    }
}
