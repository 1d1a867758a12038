// Stand-in for the YooMoney checkout SDK (not the vendor's code): the intents of its one screen and their results.
package ru.yoomoney.sdk.kassa.payments

import android.content.Context
import android.content.Intent
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentMethodType
import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentParameters
import ru.yoomoney.sdk.kassa.payments.ui.CheckoutActivity

object Checkout {
    internal const val EXTRA_PAYMENT_PARAMETERS = "ru.yoomoney.sdk.kassa.payments.PAYMENT_PARAMETERS"
    internal const val EXTRA_3DS_URL = "ru.yoomoney.sdk.kassa.payments.3DS_URL"
    internal const val EXTRA_PAYMENT_TOKEN = "ru.yoomoney.sdk.kassa.payments.PAYMENT_TOKEN"
    internal const val EXTRA_PAYMENT_METHOD_TYPE = "ru.yoomoney.sdk.kassa.payments.PAYMENT_METHOD_TYPE"

    /** Opens the tokenisation screen; RESULT_OK carries the token ([createTokenizationResult]). */
    fun createTokenizeIntent(context: Context, paymentParameters: PaymentParameters): Intent =
        Intent(context, CheckoutActivity::class.java).putExtra(EXTRA_PAYMENT_PARAMETERS, paymentParameters)

    fun createTokenizationResult(data: Intent): TokenizationResult = TokenizationResult(
        data.getStringExtra(EXTRA_PAYMENT_TOKEN)!!,
        PaymentMethodType.valueOf(data.getStringExtra(EXTRA_PAYMENT_METHOD_TYPE)!!)
    )

    /** Opens the 3-D Secure page at [url]; RESULT_OK when confirmed, RESULT_CANCELED or 1 (error) when not. */
    fun create3dsIntent(context: Context, url: String): Intent =
        Intent(context, CheckoutActivity::class.java).putExtra(EXTRA_3DS_URL, url)
}
