/*
 * Hands each Google Pay launcher result, unchanged, to the owning PaymentWalletFragment.
 */
package com.meldalin.ui.payment.wallet

import com.stripe.android.googlepaylauncher.GooglePayLauncher

class PaymentWalletGooglePayResultCallback(private val fragment: PaymentWalletFragment) : GooglePayLauncher.ResultCallback {

    override fun onResult(result: GooglePayLauncher.Result) {
        fragment.onGooglePayResult(result)
    }
}
