// Stand-in for Stripe's Android SDK (payment confirmation screen): not the vendor's code.
package com.stripe.android.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.stripe.android.ConfirmPaymentParams
import com.stripe.android.PaymentOutcome

/**
 * The confirmation step of a payment (card authentication, bank redirect). It ends at once with
 * RESULT_OK and [nextOutcome] as the outcome: canceled unless a test sets another; failed
 * without a publishable key.
 */
class PaymentAuthActivity : Activity() {

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val outcome = if (intent.getStringExtra(EXTRA_KEY).isNullOrBlank()) PaymentOutcome.FAILED else nextOutcome
        setResult(RESULT_OK, Intent()
            .putExtra(EXTRA_PARAMS, intent.getSerializableExtra(EXTRA_PARAMS))
            .putExtra(EXTRA_OUTCOME, outcome.name))
        finish()
    }

    companion object {
        const val EXTRA_KEY = "stripe.publishableKey"
        const val EXTRA_PARAMS = "stripe.confirmParams"
        const val EXTRA_OUTCOME = "stripe.outcome"

        /** How the next confirmation ends; only tests set it. */
        @Volatile
        var nextOutcome = PaymentOutcome.CANCELED

        fun newIntent(context: Context, publishableKey: String, params: ConfirmPaymentParams): Intent =
            Intent(context, PaymentAuthActivity::class.java)
                .putExtra(EXTRA_KEY, publishableKey)
                .putExtra(EXTRA_PARAMS, params)
    }
}
