package com.meldalin.sdk.api.response

import java.io.Serializable

/**
 * paymentType: 1 Stripe, 2 YooMoney, 3 third-party web page, 4 Checkout.
 */
data class Config(
    val paymentType: Int = 1,
    val isMultiCurrency: Int = 0,
    val quickTopupAmounts: List<String>? = null,
    val thirdPartyPaymentRedirectUrl: String? = null,
    val isCheckoutCvvRequired: Int = 0,
    val imageVerificationParking: Int = 0,
    val defaultFleet: String? = null,
    val stripePublishableKey: String? = null,
    val checkoutPublishableKey: String? = null,
    val yandexSecretKey: String? = null,
    val yandexShopId: String? = null
) : Serializable
