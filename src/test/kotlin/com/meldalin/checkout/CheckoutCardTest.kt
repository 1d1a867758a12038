/*
 * Exercises the card screens under Robolectric: saving a card through PaymentForm, the redirect
 * step inside AddCheckoutPaymentActivity, and paying with a saved card on
 * CVVAuthorizationActivity. Each test puts settings into backend.settings and signs in first, then
 * drives real activities and uses waitUntil until the backend has recorded the expected request.
 * PaymentForm.issuedToken is static state that a test sets before saving, so the @After hook
 * clears it to keep one test's token out of the next. Outcomes are read from each activity's
 * result code and from the request bodies the backend recorded.
 */
package com.meldalin.checkout

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.checkout.android_sdk.PaymentForm
import com.google.android.material.textfield.TextInputLayout
import com.meldalin.App
import com.meldalin.BackendTest
import com.meldalin.R
import com.meldalin.backend.Backend
import com.meldalin.backend.CheckoutCard
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.ui.DashBoardActivity
import com.meldalin.ui.checkout.AddCheckoutPaymentActivity
import com.meldalin.ui.cvv_authorization.CVVAuthorizationActivity
import com.meldalin.ui.dialog.AlertDialog
import com.meldalin.utils.MeldalinApp
import com.meldalin.waitUntil
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckoutCardTest : BackendTest() {

    @After
    fun resetStandIn() {
        PaymentForm.issuedToken = null
    }

    /**
     * Flattens a view tree depth first, parent before children. For a group holding A and B, where
     * A holds C, the result is [group, A, C, B]; a plain view yields only itself.
     */
    private val View.views: List<View> get() = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views } } ?: emptyList())

    /**
     * Adds paymentType 4 before signing in, so the settings already carry it when the session is
     * set up; the email defaults to the rider account.
     */
    private fun signInWithCheckout(email: String = Backend.RIDER) {
        backend.settings.addProperty("paymentType", 4)
        signIn(email)
    }

    /** Fills the card form with a Visa test card and presses its button. */
    private fun saveCard(): AddCheckoutPaymentActivity {
        // Fields are found by hint and the button by its text, so these exact strings must stay in
        // the form. first throws NoSuchElementException if any of them is missing.
        val activity = Robolectric.buildActivity(AddCheckoutPaymentActivity::class.java).setup().get()
        val form = activity.findViewById<PaymentForm>(R.id.mPaymentForm)
        val fields = form.views.filterIsInstance<EditText>()
        fields.first { it.hint == "Card number" }.setText("4242 4242 4242 4242")
        fields.first { it.hint == "Expiry (MM/YY)" }.setText("12/40")
        fields.first { it.hint == "CVV" }.setText("123")
        form.views.filterIsInstance<Button>().first { it.text == "Save" }.performClick()
        return activity
    }

    /**
     * The dialog is added some time after the request, so this waits for the tag before casting.
     * Here the message is read from the AlertDialog's own property.
     */
    private fun dialogMessage(activity: FragmentActivity): String {
        waitUntil { activity.supportFragmentManager.findFragmentByTag("AlertDialog") != null }
        return (activity.supportFragmentManager.findFragmentByTag("AlertDialog") as AlertDialog).message
    }

    private fun click(activity: Activity, id: Int) {
        // Clicks can follow each other within one test, so the main looper clock is moved forward
        // before every press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past the click debounce
        activity.findViewById<TextView>(id).performClick()
    }

    @Test
    fun cardSavedThroughTheFormComesBackAsACheckoutCard() {
        signInWithCheckout()
        PaymentForm.issuedToken = "tok_test_1"
        val activity = saveCard()
        // A successful save finishes the activity with RESULT_OK. The store request must be the
        // only one to that path, and its body carries the token the form issued.
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val sent = backend.requests.single { it.path == "user/store-checkout-cards" }.body!!
        assertEquals("tok_test_1", sent["checkoutPaymentToken"].asString)

        // The saved card is read back through MeldalinApp from Koin. getPaymentMethodInit is
        // called with empty callbacks, then the test waits until paymentMethod.value is set and
        // expects exactly one entry.
        val app: MeldalinApp = GlobalContext.get().get()
        app.getPaymentMethodInit({}, {})
        waitUntil { app.paymentMethod.value != null }
        val card = app.paymentMethod.value!!.single()
        assertEquals(listOf("Checkout", "Visa", "4242"), listOf(card.customerId, card.brand, card.last4))
    }

    @Test
    fun threeDsEndsOkAtTheSuccessPageAndCanceledAtTheFailurePage() {
        signInWithCheckout()
        val link = "${backend.url}checkout/3ds?id=pi_1"
        // One link serves both pages. A fresh activity is built for each page, so each result code
        // comes from an activity that saw only one redirect.
        mapOf("success.html" to Activity.RESULT_OK, "failed.html" to Activity.RESULT_CANCELED).forEach { (page, code) ->
            val intent = Intent(App.instance, AddCheckoutPaymentActivity::class.java).putExtra("checkoutRedirectLink", link)
            val activity = Robolectric.buildActivity(AddCheckoutPaymentActivity::class.java, intent).setup().get()
            val web = activity.findViewById<PaymentForm>(R.id.mPaymentForm).views.filterIsInstance<WebView>().single()
            assertEquals(link, shadowOf(web).lastLoadedUrl)
            // Calling the WebView client's onPageStarted with a result URL is enough to finish the
            // activity. The page name decides the code: success.html gives RESULT_OK and
            // failed.html gives RESULT_CANCELED.
            shadowOf(web).webViewClient.onPageStarted(web, "https://checkout-result.example/$page?cko-session-id=sid_1", null)
            assertTrue(activity.isFinishing)
            // The page name is the assertion message, so a failure says which redirect went wrong.
            assertEquals(page, code, shadowOf(activity).resultCode)
        }
    }

    @Test
    fun cvvScreenRefusesAnEmptyCvvThenPaysTheTopUp() {
        // With the CVV requirement on and src_1 stored for the rider, a wallet top-up opens
        // CVVAuthorizationActivity instead of paying at once.
        backend.settings.addProperty("isCheckoutCvvRequired", 1)
        backend.user(Backend.RIDER).checkoutCards += CheckoutCard("src_1", "4242", "Visa")
        signInWithCheckout()
        val dash = Robolectric.buildActivity(DashBoardActivity::class.java).setup().get()
        dash.navController.navigate(R.id.walletActivity, Bundle().apply {
            putParcelable("paymentMethod", PaymentMethod("src_1", "Checkout", "Visa", "4242"))
            putSerializable("type", "Checkout")
        })
        waitUntil { dash.findViewById<TextView>(R.id.btnAddMoney)?.isEnabled == true }
        dash.findViewById<EditText>(R.id.etAmount).setText("10")
        click(dash, R.id.btnAddMoney)
        // Robolectric does not run activities that the app starts. The test builds the CVV screen
        // from the captured intent and later hands its result back to the dashboard itself.
        val started = shadowOf(dash).nextStartedActivityForResult
        val cvv = Robolectric.buildActivity(CVVAuthorizationActivity::class.java, started.intent).setup().get()
        assertEquals("Card ending in 4242", cvv.findViewById<TextView>(R.id.txtCardNumber).text.toString())

        // The first press with an empty field only sets the layout error. The later single() on
        // user/add- paths shows that this press sent no request.
        click(cvv, R.id.btnPay)
        assertEquals("Please enter the CVV", cvv.findViewById<TextInputLayout>(R.id.tILCvv).error?.toString())
        cvv.findViewById<EditText>(R.id.etCvv).setText("123")
        click(cvv, R.id.btnPay)
        waitUntil { cvv.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(cvv).resultCode)
        val sent = backend.requests.single { it.path.startsWith("user/add-") }
        assertEquals("user/add-money", sent.path)
        // Typing 10 arrives as the string 10.0, so the amount is sent as a floating-point number,
        // alongside the source id and the CVV.
        assertEquals(listOf("src_1", "123", "10.0"), listOf("checkoutSourceId", "cvv", "amount").map { sent.body!![it].asString })

        shadowOf(dash).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(cvv).resultIntent)
        // Once the result is delivered, the dashboard shows the new balance: the rider's €25.00
        // plus the 10 top-up gives €35.00.
        waitUntil { dash.findViewById<TextView>(R.id.txtWalletBalance).text.toString() == "€35.00" }
    }

    @Test
    fun cvvDepositUsesTheMultiCurrencyFormAndShowsRefusals() {
        backend.settings.addProperty("isMultiCurrency", 1)
        backend.user(Backend.NEW_RIDER).checkoutCards += CheckoutCard("src_2", "1111", "Visa")
        signInWithCheckout(Backend.NEW_RIDER)
        // Builds the CVV screen straight from an intent with type 0, enters 321 and presses pay.
        // It returns without waiting, so callers wait on a dialog or on finishing.
        fun pay(source: String): CVVAuthorizationActivity {
            val intent = Intent(App.instance, CVVAuthorizationActivity::class.java)
                .putExtra("isCheckoutPayment", true).putExtra("checkoutSourceId", source).putExtra("type", 0)
            return Robolectric.buildActivity(CVVAuthorizationActivity::class.java, intent).setup().get().also {
                it.findViewById<EditText>(R.id.etCvv).setText("321")
                click(it, R.id.btnPay)
            }
        }
        // An unknown source id brings back the backend's refusal in the AlertDialog, and the
        // screen does not finish.
        val refused = pay("src_unknown")
        assertEquals("Unknown card, please add it again", dialogMessage(refused))
        assertFalse(refused.isFinishing)

        val paid = pay("src_2")
        waitUntil { paid.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(paid).resultCode)
        // With isMultiCurrency on, the deposit uses the multi-currency path with fleetId fleet-1,
        // and the backend marks NEW_RIDER's deposit as paid.
        val sent = backend.requests.last()
        assertEquals("user/add-deposit-money-for-multi-currency", sent.path)
        assertEquals("fleet-1", sent.body!!["fleetId"].asString)
        assertTrue(backend.user(Backend.NEW_RIDER).depositPaid)
    }
}
