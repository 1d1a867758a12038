// Stand-in for the YooMoney checkout SDK (not the vendor's code): whether the card is kept for later.
package ru.yoomoney.sdk.kassa.payments.checkoutParameters

enum class SavePaymentMethod {
    OFF
}
