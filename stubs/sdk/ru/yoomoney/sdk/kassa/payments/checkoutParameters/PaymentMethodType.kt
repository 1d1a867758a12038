// Stand-in for the YooMoney checkout SDK (not the vendor's code): the ways to pay the app offers.
package ru.yoomoney.sdk.kassa.payments.checkoutParameters

enum class PaymentMethodType {
    BANK_CARD
}
