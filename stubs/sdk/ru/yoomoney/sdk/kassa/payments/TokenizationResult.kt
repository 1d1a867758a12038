// Stand-in for the YooMoney checkout SDK (not the vendor's code): what a finished tokenisation hands back.
package ru.yoomoney.sdk.kassa.payments

import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentMethodType

data class TokenizationResult(
    val paymentToken: String,
    val paymentMethodType: PaymentMethodType
)
