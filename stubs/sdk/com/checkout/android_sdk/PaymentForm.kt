// Stand-in for the Checkout.com Android SDK's card form (not the vendor's code), written from the app's calls.
package com.checkout.android_sdk

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.checkout.android_sdk.Response.CardTokenisationFail
import com.checkout.android_sdk.Response.CardTokenisationResponse
import com.checkout.android_sdk.Utils.Environment
import com.checkout.android_sdk.network.NetworkError
import java.util.Calendar

/**
 * A card form: number, expiry (MM/YY) and CVV, a cancel and a pay button. Pay checks the fields
 * and hands out a token only when a test set [issuedToken]; otherwise tokenisation is refused.
 * [handle3DS] swaps the form for a web view that runs a 3-D Secure page.
 */
class PaymentForm @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface PaymentFormCallback {
        fun onFormSubmit()
        fun onTokenGenerated(response: CardTokenisationResponse)
        fun onError(response: CardTokenisationFail)
        fun onNetworkError(error: NetworkError)
        fun onBackPressed()
    }

    interface On3DSFinished {
        fun onSuccess(token: String)
        fun onError(errorMessage: String)
    }

    private val cancelButton = Button(context).apply { text = "Cancel" }
    private val cardNumber = field("Card number", InputType.TYPE_CLASS_NUMBER)
    private val expiry = field("Expiry (MM/YY)", InputType.TYPE_CLASS_DATETIME)
    private val cvv = field("CVV", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
    private val billingAddress = field("Billing address", InputType.TYPE_CLASS_TEXT).apply { visibility = View.GONE }
    private val payButton = Button(context).apply { text = "Pay" }
    /** Holds the pay button, so the layout set for it spans the button's row, not the whole form. */
    private val payRow = LinearLayout(context).apply { addView(payButton) }

    private var environment = Environment.SANDBOX
    private var key = ""
    private var formListener: PaymentFormCallback? = null
    private var threeDSListener: On3DSFinished? = null

    init {
        orientation = VERTICAL
        listOf(cancelButton, cardNumber, expiry, cvv, billingAddress, payRow).forEach { addView(it) }
        cancelButton.setOnClickListener { formListener?.onBackPressed() }
        payButton.setOnClickListener { submit() }
    }

    private fun field(label: String, type: Int) = EditText(context).apply {
        hint = label
        inputType = type
    }

    fun setEnvironment(environment: Environment): PaymentForm = apply { this.environment = environment }

    fun setKey(key: String): PaymentForm = apply { this.key = key }

    fun setFormListener(listener: PaymentFormCallback): PaymentForm = apply { formListener = listener }

    fun setPayButtonText(text: String): PaymentForm = apply { payButton.text = text }

    fun setPayButtonLayout(params: LayoutParams): PaymentForm = apply { payButton.layoutParams = params }

    /** Shows the billing address field too. */
    fun includeBilling(include: Boolean): PaymentForm = apply {
        billingAddress.visibility = if (include) View.VISIBLE else View.GONE
    }

    fun set3DSListener(listener: On3DSFinished): PaymentForm = apply { threeDSListener = listener }

    /**
     * Opens [url] in the form's own web view. The first page load that starts at [successUrl]
     * reports success (with the page's `cko-session-id`), one at [failureUrl] an error.
     */
    fun handle3DS(url: String?, successUrl: String?, failureUrl: String?) {
        val listener = threeDSListener ?: return
        if (url.isNullOrEmpty()) {
            listener.onError("No 3-D Secure page to open")
            return
        }
        for (i in 0 until childCount) getChildAt(i).visibility = View.GONE
        val webView = WebView(context)
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            private var finished = false

            override fun onPageStarted(view: WebView, pageUrl: String, favicon: Bitmap?) {
                if (finished) return
                if (!successUrl.isNullOrEmpty() && pageUrl.startsWith(successUrl)) {
                    finished = true
                    view.stopLoading()
                    listener.onSuccess(Uri.parse(pageUrl).getQueryParameter("cko-session-id") ?: "")
                } else if (!failureUrl.isNullOrEmpty() && pageUrl.startsWith(failureUrl)) {
                    finished = true
                    view.stopLoading()
                    listener.onError("3-D Secure was not completed")
                }
            }
        }
        webView.loadUrl(url)
    }

    fun clearForm() {
        listOf(cardNumber, expiry, cvv, billingAddress).forEach { it.text.clear() }
    }

    private fun submit() {
        val listener = formListener ?: return
        val number = cardNumber.text.toString().replace(" ", "")
        val problem = when {
            !isValidNumber(number) -> "Invalid card number"
            !isValidExpiry(expiry.text.toString().trim()) -> "Invalid expiry date"
            !cvv.text.toString().matches(Regex("\\d{3,4}")) -> "Invalid CVV"
            key.isEmpty() -> "No public key"
            else -> null
        }
        if (problem != null) {
            listener.onError(CardTokenisationFail("validation_error", problem))
            return
        }
        listener.onFormSubmit()
        val token = issuedToken
        // Tokenisation answers later, as the network call would.
        post {
            if (token == null) listener.onError(CardTokenisationFail("request_declined", "No token issued ($environment stand-in)"))
            else listener.onTokenGenerated(CardTokenisationResponse(token, scheme(number), number.takeLast(4)))
        }
    }

    /** 12 to 19 digits passing the Luhn check. */
    private fun isValidNumber(number: String): Boolean {
        if (!number.matches(Regex("\\d{12,19}"))) return false
        val sum = number.reversed().mapIndexed { i, c ->
            val d = c - '0'
            if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }.sum()
        return sum % 10 == 0
    }

    /** MM/YY, not before the current month. */
    private fun isValidExpiry(text: String): Boolean {
        val match = Regex("(\\d{2})/(\\d{2})").matchEntire(text) ?: return false
        val month = match.groupValues[1].toInt()
        val year = 2000 + match.groupValues[2].toInt()
        if (month !in 1..12) return false
        val now = Calendar.getInstance()
        val thisYear = now.get(Calendar.YEAR)
        return year > thisYear || (year == thisYear && month >= now.get(Calendar.MONTH) + 1)
    }

    private fun scheme(number: String): String? = when {
        number.startsWith("4") -> "Visa"
        number.take(2).toInt() in 51..55 || number.take(4).toInt() in 2221..2720 -> "Mastercard"
        number.startsWith("34") || number.startsWith("37") -> "American Express"
        else -> null
    }

    companion object {
        /** Set by tests only: the token a valid submit hands out. Unset, tokenisation is refused. */
        var issuedToken: String? = null
    }
}
