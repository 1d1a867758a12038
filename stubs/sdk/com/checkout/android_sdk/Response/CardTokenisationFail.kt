// Stand-in for the Checkout.com Android SDK (not the vendor's code): a refused tokenisation.
package com.checkout.android_sdk.Response

data class CardTokenisationFail(
    val errorType: String,
    val message: String
)
