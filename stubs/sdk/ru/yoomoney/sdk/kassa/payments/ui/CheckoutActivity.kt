// Stand-in for the YooMoney checkout SDK (not the vendor's code): its screen, answering at once.
package ru.yoomoney.sdk.kassa.payments.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import ru.yoomoney.sdk.kassa.payments.Checkout
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentParameters

/**
 * Tokenisation ends RESULT_OK with [token] and the first offered way to pay, and a 3-D Secure
 * step with [threeDsResult]; while a test has set neither, the screen ends RESULT_CANCELED.
 */
class CheckoutActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val parameters = intent.getSerializableExtra(Checkout.EXTRA_PAYMENT_PARAMETERS) as PaymentParameters?
        val issued = token
        val outcome = threeDsResult
        when {
            parameters != null && issued != null -> setResult(RESULT_OK, Intent()
                .putExtra(Checkout.EXTRA_PAYMENT_TOKEN, issued)
                .putExtra(Checkout.EXTRA_PAYMENT_METHOD_TYPE, parameters.paymentMethodTypes.first().name))
            intent.hasExtra(Checkout.EXTRA_3DS_URL) && outcome != null -> setResult(outcome)
            else -> setResult(RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        /** Set by tests only: the payment token tokenisation hands out. */
        var token: String? = null

        /** Set by tests only: the 3-D Secure step's result code. */
        var threeDsResult: Int? = null
    }
}
