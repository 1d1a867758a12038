package com.meldalin.utils

import ru.yoomoney.sdk.kassa.payments.checkoutParameters.PaymentMethodType

object Constant {
    /** The ways to pay that YooMoney's checkout offers. */
    val PAYMENTMETHODTYPES: Set<PaymentMethodType> = setOf(PaymentMethodType.BANK_CARD)
}
