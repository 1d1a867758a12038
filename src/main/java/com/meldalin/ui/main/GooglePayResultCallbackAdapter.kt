package com.meldalin.ui.main

import com.stripe.android.googlepaylauncher.GooglePayLauncher

/**
 * Forwards the Google Pay result callback to the owning fragment.
 */
internal class GooglePayResultCallbackAdapter(
    private val fragment: MainFragment,
) : GooglePayLauncher.ResultCallback {
    /**
     * Hands every Google Pay result, success or not, to the fragment.
     */
    override fun onResult(result: GooglePayLauncher.Result) {
        fragment.onGooglePayResult(result)
    }
}
