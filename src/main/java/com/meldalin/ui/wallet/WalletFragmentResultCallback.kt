/*
 * Passes each Google Pay result from the Stripe launcher to a WalletFragment, with equality and
 * hash both tied to that fragment.
 */
package com.meldalin.ui.wallet

import com.stripe.android.googlepaylauncher.GooglePayLauncher

internal class WalletFragmentResultCallback(private val fragment: WalletFragment) :
    GooglePayLauncher.ResultCallback {
    override fun onResult(result: GooglePayLauncher.Result) {
        fragment.onGooglePayResult(result)
    }

    // Callbacks delegating to the same fragment are interchangeable
    override fun equals(other: Any?): Boolean =
        other is WalletFragmentResultCallback && other.fragment == fragment

    /**
     * Uses the fragment's hash so equal callbacks always hash alike.
     */
    override fun hashCode(): Int =
        fragment.hashCode()
}
