// Stand-in for the Checkout.com Android SDK (not the vendor's code): a tokenisation call that failed on the way.
package com.checkout.android_sdk.network

data class NetworkError(val message: String?)
