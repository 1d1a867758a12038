// Stand-in for the YooMoney checkout SDK (not the vendor's code): what the tokenisation screen is asked for.
package ru.yoomoney.sdk.kassa.payments.checkoutParameters

import java.io.Serializable

data class PaymentParameters(
    val amount: Amount,
    val title: String,
    val subtitle: String,
    val clientApplicationKey: String,
    val shopId: String,
    val savePaymentMethod: SavePaymentMethod,
    val paymentMethodTypes: Set<PaymentMethodType>
) : Serializable
