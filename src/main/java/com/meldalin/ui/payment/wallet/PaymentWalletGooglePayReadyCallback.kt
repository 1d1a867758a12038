/*
 * Passes the Google Pay launcher's readiness answer straight to the owning PaymentWalletFragment.
 */
package com.meldalin.ui.payment.wallet

import com.stripe.android.googlepaylauncher.GooglePayLauncher

class PaymentWalletGooglePayReadyCallback(private val fragment: PaymentWalletFragment) : GooglePayLauncher.ReadyCallback {

    override fun onReady(isReady: Boolean) {
        fragment.onGooglePayReady(isReady)
    }
}
