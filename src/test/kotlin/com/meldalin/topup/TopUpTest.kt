/*
 * Tests the wallet top-up screen, opened through the dashboard's navController with a payment type
 * and an optional saved method. It covers a saved card, amount validation, a third-party payment
 * page and the YooMoney checkout. openTopUp waits until the add-money button is enabled, and
 * addMoney advances the main looper a second before every press. CheckoutActivity.token and
 * threeDsResult are static values the YooMoney screen answers with, and
 * RideCacheData.instance.walletDataAdded is a shared flag set by a finished top-up. The @After
 * hook resets all three so tests do not see each other's state.
 */
package com.meldalin.topup

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.meldalin.BackendTest
import com.meldalin.R
import com.meldalin.backend.Backend
import com.meldalin.sdk.api.response.PaymentMethod
import com.meldalin.ui.DashBoardActivity
import com.meldalin.ui.dialog.AlertDialog
import com.meldalin.utils.RideCacheData
import com.meldalin.waitUntil
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.yoomoney.sdk.kassa.payments.ui.CheckoutActivity

@RunWith(RobolectricTestRunner::class)
class TopUpTest : BackendTest() {

    private lateinit var dash: DashBoardActivity

    @After
    fun resetStandIns() {
        CheckoutActivity.token = null
        CheckoutActivity.threeDsResult = null
        RideCacheData.instance.walletDataAdded = false
    }

    /** Signs in, opens the top-up screen as the wallet screen does and waits for the wallet. */
    private fun openTopUp(type: String, method: PaymentMethod? = null) {
        signIn()
        dash = Robolectric.buildActivity(DashBoardActivity::class.java).setup().get()
        // The bundle carries paymentMethod, selectedBank and type, with null where a test has no
        // value.
        dash.navController.navigate(R.id.walletActivity, Bundle().apply {
            putParcelable("paymentMethod", method)
            putSerializable("selectedBank", null)
            putSerializable("type", type)
        })
        waitUntil { dash.findViewById<TextView>(R.id.btnAddMoney)?.isEnabled == true }
    }

    private fun addMoney(amount: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past the click debounce
        dash.findViewById<EditText>(R.id.etAmount).setText(amount)
        dash.findViewById<TextView>(R.id.btnAddMoney).performClick()
    }

    /**
     * The alert belongs to the fragment shown in the nav host, so the search goes one level deeper
     * into each hosted fragment's child manager and takes the first AlertDialog found.
     */
    private fun dialog(): AlertDialog? = dash.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!
        .childFragmentManager.fragments.firstNotNullOfOrNull { it.childFragmentManager.findFragmentByTag("AlertDialog") as AlertDialog? }

    private fun addMoneyRequests() = backend.requests.filter { it.path.startsWith("user/add-money") }

    /** Runs the YooMoney stand-in's screen on the intent the app started and hands its answer back. */
    private fun answerYooMoneyScreen() {
        // Waits until the app has started the checkout screen, builds it from the captured intent,
        // then feeds its result code and intent back to the dashboard.
        waitUntil { shadowOf(dash).peekNextStartedActivityForResult() != null }
        val started = shadowOf(dash).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(CheckoutActivity::class.java, started.intent).setup().get()
        shadowOf(dash).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    @Test
    fun savedCardTopUpRaisesTheBalanceShowsSuccessAndGoesBack() {
        openTopUp("Stripe", PaymentMethod("pm_card_1", "cus_1", "visa", "4242"))
        assertEquals("€25.00", dash.findViewById<TextView>(R.id.txtWalletBalance).text.toString())
        addMoney("10")
        waitUntil { dialog() != null }
        // The backend balance goes from 25.00 to 35.0 after the 10 top-up. The request uses the
        // saved method's id, and the dialog names the €10.00 added.
        assertEquals(35.0, backend.user(Backend.RIDER).balance, 0.001)
        assertEquals("pm_card_1", addMoneyRequests().single().body!!["paymentMethodId"].asString)
        assertEquals("€10.00 added to your wallet", dialog()!!.message)
        // Pressing OK sets walletDataAdded and, once the looper has run, leaves the top-up screen
        // for mainFragment.
        dialog()!!.requireView().findViewById<TextView>(R.id.btnOk).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(RideCacheData.instance.walletDataAdded)
        assertEquals(R.id.mainFragment, dash.navController.currentDestination!!.id)
    }

    @Test
    fun emptyZeroAndOutOfLimitAmountsShowTheirErrorAndSendNothing() {
        openTopUp("Stripe", PaymentMethod("pm_card_1"))
        val layout = dash.findViewById<TextInputLayout>(R.id.tILAmount)
        // Each amount shows its own error. An empty amount and 0 both give the zero error, 4 is
        // below the €5.00 minimum, and " 1,000 " is read as 1000, above the €500.00 maximum.
        listOf(
            "" to "Amount can not be 0",
            "0" to "Amount can not be 0",
            "4" to "Your amount is less than the minimum top-up of €5.00",
            " 1,000 " to "Your amount is more than the maximum top-up of €500.00"
        ).forEach { (amount, error) ->
            addMoney(amount)
            assertEquals(amount, error, layout.error?.toString())
        }
        // The field itself ends up as 1000, so the app trims the spaces and drops the comma in the
        // text it keeps.
        assertEquals("1000", dash.findViewById<EditText>(R.id.etAmount).text.toString())
        // The clock is advanced once more so a delayed send would happen before the check that
        // nothing was sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(addMoneyRequests().isEmpty())
    }

    @Test
    fun thirdPartyTopUpOpensThePaymentPageWithTheAmountInMinorUnits() {
        openTopUp("ThirdParty")
        addMoney("12.5")
        waitUntil { dash.navController.currentDestination?.id == R.id.webFragment }
        // 12.5 becomes 1250 in the amount parameter, the value times 100, and the session token
        // goes in userInfo.
        assertEquals(
            "${backend.url}web/pay?userInfo=${session.token}&amount=1250",
            dash.navController.currentBackStackEntry!!.arguments!!.getString("url")
        )
    }

    @Test
    fun yooMoneyTopUpSendsTheTokenThenConfirmsThe3dsStep() {
        // Both static answers must be set before the checkout screen is built, since the screen
        // reads them when it runs.
        CheckoutActivity.token = "yoo_tok_1"
        CheckoutActivity.threeDsResult = Activity.RESULT_OK
        openTopUp("Yandex")
        addMoney("10")
        answerYooMoneyScreen()
        waitUntil { addMoneyRequests().isNotEmpty() }
        val body = addMoneyRequests().single().body!!
        // The first answer sends the YooMoney token with isYandex true. The second call answers
        // the 3DS step and leads to the success dialog.
        assertEquals("yoo_tok_1", body["paymentToken"].asString)
        assertTrue(body["isYandex"].asBoolean)
        answerYooMoneyScreen()
        waitUntil { dialog() != null }
        assertEquals("Your payment was successful.", dialog()!!.message)
    }
}
