// Stand-in for the Checkout.com Android SDK (not the vendor's code): the environment a form talks to.
package com.checkout.android_sdk.Utils

enum class Environment {
    SANDBOX,
    LIVE
}
