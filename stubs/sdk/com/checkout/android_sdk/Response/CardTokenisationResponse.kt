// Stand-in for the Checkout.com Android SDK (not the vendor's code): a card token and what it stands for.
package com.checkout.android_sdk.Response

/** [scheme] is null when the number's prefix names no known card scheme. */
data class CardTokenisationResponse(
    val token: String,
    val scheme: String?,
    val last4: String
)
