// Stand-in for Stripe's Android SDK (Google Pay): not the vendor's code, written from the app's calls.
package com.stripe.android.googlepaylauncher

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment

/**
 * Google Pay for a payment intent. Readiness is reported once after construction and each
 * [presentForPaymentIntent] reports one result; both arrive later on the main thread, and only
 * while [fragment] is still added. Not ready and canceled unless a test sets [isReady] and
 * [nextResult].
 */
class GooglePayLauncher(
    private val fragment: Fragment,
    val config: Config,
    private val readyCallback: ReadyCallback,
    private val resultCallback: ResultCallback
) {
    private val handler = Handler(Looper.getMainLooper())

    init {
        val ready = isReady
        deliver { readyCallback.onReady(ready) }
    }

    /** Shows the Google Pay sheet for the intent of [clientSecret]; the outcome goes to the result callback. */
    fun presentForPaymentIntent(clientSecret: String) {
        val result = nextResult
        deliver { resultCallback.onResult(result) }
    }

    private fun deliver(action: () -> Unit) {
        handler.post { if (fragment.isAdded) action() }
    }

    data class Config(
        val environment: GooglePayEnvironment,
        val merchantCountryCode: String,
        val merchantName: String
    )

    interface ReadyCallback {
        fun onReady(isReady: Boolean)
    }

    interface ResultCallback {
        fun onResult(result: Result)
    }

    sealed class Result {
        object Completed : Result()
        object Canceled : Result()
        class Failed(val error: Throwable) : Result()
    }

    companion object {
        /** Whether Google Pay is available on the device; only tests set it. */
        @Volatile
        var isReady = false

        /** What the next sheet answers; only tests set it. */
        @Volatile
        var nextResult: Result = Result.Canceled
    }
}
