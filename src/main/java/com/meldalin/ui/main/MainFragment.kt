/*
 * Holds the dashboard's first screen, with buttons to the wallet and rides destinations, and sets
 * up Stripe's Google Pay launcher. It records the readiness reported through onGooglePayReady and
 * reports a payment outcome from onGooglePayResult in a message box.
 */
package com.meldalin.ui.main

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.meldalin.BuildConfig
import com.meldalin.R
import com.meldalin.sdk.extensions.clickWithDebounce
import com.meldalin.sdk.utils.Session
import com.meldalin.ui.dialog.AlertDialog
import com.stripe.android.googlepaylauncher.GooglePayEnvironment
import com.stripe.android.googlepaylauncher.GooglePayLauncher
import org.koin.android.ext.android.inject

/**
 * The dashboard's start: the way to the wallet and to the rides.
 */
class MainFragment : Fragment() {

    private val session: Session by inject()
    private lateinit var googlePayLauncher: GooglePayLauncher
    /**
     * Remains false until onGooglePayReady is called with true.
     */
    var isGooglePayAvailable = false
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_main, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnWallet).clickWithDebounce {
            // Uses navigate directly rather than navigateSafe, relying on the debounce to stop
            // repeat taps.
            findNavController().navigate(R.id.paymentWalletFragment)
        }
        view.findViewById<View>(R.id.btnRides).clickWithDebounce {
            findNavController().navigate(R.id.rideFragment)
        }
        // Built in onViewCreated, before the fragment is started, which Stripe's launcher needs
        // for its result registration.
        googlePayLauncher = GooglePayLauncher(
            this,
            GooglePayLauncher.Config(
                environment = if (BuildConfig.clientId == "meldalin") GooglePayEnvironment.Test else GooglePayEnvironment.Production,
                merchantCountryCode = "GB",
                merchantName = BuildConfig.clientId
            ),
            GooglePayReadyCallbackAdapter(this),
            GooglePayResultCallbackAdapter(this)
        )
    }

    fun onGooglePayReady(isReady: Boolean) {
        Log.d("my_tag", "isReady :: $isReady")
        isGooglePayAvailable = isReady
    }

    fun onGooglePayResult(result: GooglePayLauncher.Result) {
        // Only Completed counts as success; any other result shows the payment-issue text.
        val message = if (result is GooglePayLauncher.Result.Completed) R.string.yandex_success_msg
        else R.string.there_is_some_issue_with_payment
        // A result can arrive after the fragment has left; getString and childFragmentManager need
        // it attached.
        if (!isAdded) return
        AlertDialog.show(childFragmentManager, session, getString(R.string.app_name), getString(message), getString(R.string.dialog_ok))
    }
}
