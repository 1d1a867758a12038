package com.meldalin.ui.main

import com.stripe.android.googlepaylauncher.GooglePayLauncher

/**
 * Forwards the Google Pay readiness callback to the owning fragment.
 */
internal class GooglePayReadyCallbackAdapter(
    private val fragment: MainFragment,
) : GooglePayLauncher.ReadyCallback {
    /**
     * Passes readiness straight to the fragment; this adapter keeps no state.
     */
    override fun onReady(isReady: Boolean) {
        fragment.onGooglePayReady(isReady)
    }
}
