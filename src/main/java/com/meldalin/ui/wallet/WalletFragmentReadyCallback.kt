/*
 * Forwards the Stripe launcher's Google Pay readiness flag to a WalletFragment, with equality tied
 * to that fragment.
 */
package com.meldalin.ui.wallet

import com.stripe.android.googlepaylauncher.GooglePayLauncher

internal class WalletFragmentReadyCallback(private val fragment: WalletFragment) :
    GooglePayLauncher.ReadyCallback {
    override fun onReady(isReady: Boolean) {
        fragment.onGooglePayReady(isReady)
    }

    // Callbacks delegating to the same fragment are interchangeable
    override fun equals(other: Any?): Boolean =
        other is WalletFragmentReadyCallback && other.fragment == fragment

    /**
     * Matches equals: equal callbacks share one fragment, hence one hash.
     */
    override fun hashCode(): Int =
        fragment.hashCode()
}
