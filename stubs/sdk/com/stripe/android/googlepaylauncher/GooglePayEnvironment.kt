// Stand-in for Stripe's Android SDK (Google Pay): not the vendor's code, written from the app's calls.
package com.stripe.android.googlepaylauncher

/** Which Google Pay environment the launcher would talk to. */
enum class GooglePayEnvironment {
    Test,
    Production
}
