// Stand-in for the YooMoney checkout SDK (not the vendor's code): the sum a payment asks for.
package ru.yoomoney.sdk.kassa.payments.checkoutParameters

import java.io.Serializable
import java.math.BigDecimal
import java.util.Currency

data class Amount(
    val value: BigDecimal,
    val currency: Currency
) : Serializable
