/*
 * Tests PaymentWalletFragment on the dashboard: the balance, deposit and recent transactions, and
 * paying the deposit with a saved card, Google Pay, a third-party page or iDEAL. It also covers
 * reloading when the connection returns, multi-currency loading and choosing a default card.
 * openWallet signs in, can set App.instance.currencyFleetId, navigates to the wallet and waits
 * until a balance or the add-wallet button shows. answerScreen builds screens the app started for
 * a result from the captured intent and hands their result back. CustomerSession.savedCards and
 * PaymentAuthActivity.nextOutcome are static values the payment classes read, so @After clears the
 * cards and restores CANCELED.
 */
package com.meldalin.wallet

import android.app.Activity
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meldalin.App
import com.meldalin.BackendTest
import com.meldalin.R
import com.meldalin.backend.Backend
import com.meldalin.settle
import com.meldalin.ui.DashBoardActivity
import com.meldalin.ui.dialog.AlertDialog
import com.meldalin.ui.dialog.PreAuthDialog
import com.meldalin.ui.payment.wallet.PaymentWalletFragment
import com.meldalin.waitUntil
import com.stripe.android.Card
import com.stripe.android.ConfirmPaymentParams
import com.stripe.android.CustomerSession
import com.stripe.android.PaymentOutcome
import com.stripe.android.view.PaymentAuthActivity
import com.stripe.android.view.PaymentMethodsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class PaymentWalletTest : BackendTest() {

    private lateinit var dash: DashBoardActivity
    /**
     * A card with brand Visa and last four 4242 appears in the method lists as "Visa •••• 4242".
     */
    private val card = Card("pm_card_1", "cus_u-1002", "Visa", "4242")

    @After
    fun resetStandIns() {
        CustomerSession.savedCards.clear()
        PaymentAuthActivity.nextOutcome = PaymentOutcome.CANCELED
    }

    /** Signs in as [email], opens the wallet screen and waits for the wallet and its transactions. */
    private fun openWallet(email: String = Backend.RIDER, fleetId: String? = null) {
        signIn(email)
        fleetId?.let { App.instance.currencyFleetId = it }
        dash = Robolectric.buildActivity(DashBoardActivity::class.java).setup().get()
        dash.navController.navigate(R.id.paymentWalletFragment)
        // Either outcome ends the wait, because a failed wallet load shows btnAddWallet instead of
        // a balance.
        waitUntil { text(R.id.txtWalletBalance).isNotEmpty() || dash.findViewById<View>(R.id.btnAddWallet).visibility == View.VISIBLE }
    }

    /**
     * The wallet fragment is the nav host's primary navigation fragment. The cast throws if
     * another destination is on top.
     */
    private fun fragment() = dash.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!
        .childFragmentManager.primaryNavigationFragment as PaymentWalletFragment

    private fun text(id: Int) = dash.findViewById<TextView>(id).text.toString()

    /**
     * Reads the label of each child the RecyclerView currently holds, so only bound rows count.
     * root is the window's decor view by default and the dialog's view inside PreAuthDialog.
     */
    private fun rows(id: Int, root: View = dash.window.decorView) = root.findViewById<RecyclerView>(id).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(rowText(id)).text.toString() }
    }

    /**
     * Transaction rows hold their title in txtTransactionTitle, and every other list read here
     * holds it in txtCardName.
     */
    private fun rowText(listId: Int) = if (listId == R.id.transactionsListRV) R.id.txtTransactionTitle else R.id.txtCardName

    private fun alert() = fragment().childFragmentManager.findFragmentByTag("AlertDialog") as AlertDialog?

    /** Presses the wallet's main button and picks [label] in the payment dialog. */
    private fun payWith(label: String) {
        dash.findViewById<View>(R.id.btnTopUp).performClick()
        waitUntil { fragment().childFragmentManager.findFragmentByTag("PreAuthDialog")?.view != null }
        val dialog = fragment().childFragmentManager.findFragmentByTag("PreAuthDialog") as PreAuthDialog
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.paymentMethodsRV)
        waitUntil { list.childCount > 0 }
        // The row is chosen by its label, so the click follows the dialog's own list order.
        val index = rows(R.id.paymentMethodsRV, dialog.requireView()).indexOf(label)
        list.getChildAt(index).performClick()
    }

    /** Runs the stand-in screen the app started for a result, after [act], and hands its answer back. */
    private fun <A : Activity> answerScreen(type: Class<A>, act: (A) -> Unit = {}): ShadowActivity.IntentForResult {
        // The app starts the screen asynchronously, so this waits for the intent, runs the screen
        // with act, then passes its result code and intent back.
        waitUntil { shadowOf(dash).peekNextStartedActivityForResult() != null }
        val started = shadowOf(dash).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(type, started.intent).setup().get()
        act(screen)
        shadowOf(dash).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        return started
    }

    /**
     * pick gets the row from the adapter's getView and passes it to performItemClick, so the
     * list's click listener runs even without a laid-out row. The id passed is 0.
     */
    private fun ListView.pick(position: Int) = performItemClick(adapter.getView(position, null, this), position, 0)

    @Test
    fun showsBalanceDepositAndTheLastFiveTransactions() {
        openWallet()
        assertEquals("€25.00", text(R.id.txtWalletBalance))
        assertEquals(View.VISIBLE, dash.findViewById<View>(R.id.depositPaidLayout).visibility)
        assertEquals("€10.00", text(R.id.txtDeposit))
        assertEquals("Top up", text(R.id.btnTopUp))
        waitUntil { rows(R.id.transactionsListRV).size == 5 }
        // Exactly five rows are shown, and the first is a ride of -€2.50.
        assertEquals(listOf("Ride", "Ride", "Top up", "Ride", "Ride"), rows(R.id.transactionsListRV))
        assertEquals("-€2.50", (dash.findViewById<RecyclerView>(R.id.transactionsListRV).getChildAt(0)
            .findViewById<TextView>(R.id.txtTransactionAmount)).text.toString())
    }

    @Test
    fun unpaidDepositPaidWithSavedCardTurnsButtonIntoTopUp() {
        // The saved card must be in place before the wallet opens so the method list shows it.
        CustomerSession.savedCards += card
        openWallet(Backend.NEW_RIDER)
        assertEquals("Pay deposit", text(R.id.btnTopUp))
        assertEquals("You haven't paid the deposit of €10.00 yet.", text(R.id.txtMessage))
        waitUntil { rows(R.id.paymentMehtodRV) == listOf("Visa •••• 4242") }

        payWith("Visa •••• 4242")
        // Paying the deposit turns the button into Top up and lists a single Deposit transaction.
        // The request carries the card's payment method id.
        waitUntil { alert() != null && text(R.id.btnTopUp) == "Top up" && rows(R.id.transactionsListRV).isNotEmpty() }
        assertEquals("Your deposit of €10.00 is paid", alert()!!.message)
        assertEquals("pm_card_1", backend.requests.single { it.path == "user/add-deposit-money" }.body!!["paymentMethodId"].asString)
        assertEquals(listOf("Deposit"), rows(R.id.transactionsListRV))
        assertTrue(backend.user(Backend.NEW_RIDER).depositPaid)
    }

    @Test
    fun googlePayDepositWhileNotReadyShowsThePaymentIssue() {
        openWallet(Backend.NEW_RIDER)
        // While Google Pay is not ready, choosing it shows the payment-issue string and no deposit
        // request is sent.
        payWith("Google Pay")
        waitUntil { alert() != null }
        assertEquals(dash.getString(R.string.there_is_some_issue_with_payment), alert()!!.message)
        assertTrue(backend.requests.none { it.path.startsWith("user/add-deposit-money") })
    }

    @Test
    fun thirdPartyDepositOpensThePaymentPageWithTheDeposit() {
        // With paymentType 3 the button goes straight to the web page. The €10.00 deposit appears
        // as 1000 in the amount parameter.
        backend.settings.addProperty("paymentType", 3)
        openWallet(Backend.NEW_RIDER)
        dash.findViewById<View>(R.id.btnTopUp).performClick()
        waitUntil { dash.navController.currentDestination?.id == R.id.webFragment }
        assertEquals("https://staging.wallet.example/payment?userInfo=${session.token}&amount=1000",
            dash.navController.currentBackStackEntry!!.arguments!!.getString("url"))
    }

    @Test
    fun afterShowingAllTransactionsAReturningConnectionReloadsTheWalletOnce() {
        openWallet()
        // Opening all transactions and coming back rebuilds the wallet view. settle lets that load
        // finish before the requests are counted.
        dash.findViewById<View>(R.id.txtShowAll).performClick()
        waitUntil { dash.navController.currentDestination?.id == R.id.transactionsFragment }
        dash.onBackPressedDispatcher.onBackPressed()
        waitUntil { dash.findViewById<TextView>(R.id.txtWalletBalance)?.text?.isNotEmpty() == true }
        settle()
        fun loads() = backend.requests.count { it.path == "user/wallet" }
        val before = loads()
        // Every registered network callback gets onAvailable. The count must rise by exactly one,
        // so a returning connection reloads the wallet once however many callbacks fire.
        shadowOf(dash.getSystemService(ConnectivityManager::class.java)).networkCallbacks.toList()
            .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitUntil { loads() > before }
        settle()
        assertEquals(before + 1, loads())
    }

    @Test
    fun multiCurrencyWalletIsLoadedForTheFleet() {
        backend.settings.addProperty("isMultiCurrency", 1)
        openWallet()
        assertEquals("€25.00", text(R.id.txtWalletBalance))
        // Pairs each wallet path with its fleetId query, and for a repeated path the last request
        // wins. With multi-currency on, both loads use the multi-currency paths for fleet-1 and
        // the plain paths are never called.
        val paths = backend.requests.filter { it.path.contains("wallet") }.associate { it.path to it.query["fleetId"] }
        assertEquals("fleet-1", paths["user/wallet-for-multi-currency"])
        assertEquals("fleet-1", paths["user/load-wallet-for-multi-currency"])
        assertTrue("user/wallet" !in paths && "user/load-wallet" !in paths)
    }

    @Test
    fun failedWalletLoadShowsTheAddWalletControls() {
        backend.settings.addProperty("isMultiCurrency", 1)
        // With fleet-9 as the currency fleet the multi-currency load fails, so the add-wallet
        // controls show and the balance stays empty.
        openWallet(fleetId = "fleet-9")
        assertEquals(View.VISIBLE, dash.findViewById<View>(R.id.btnAddWallet).visibility)
        assertEquals(View.VISIBLE, dash.findViewById<View>(R.id.txtAddWallet).visibility)
        assertEquals("", text(R.id.txtWalletBalance))
    }

    @Test
    fun cardPickedInStripeSelectionBecomesTheDefaultMethod() {
        CustomerSession.savedCards += card
        openWallet(Backend.NEW_RIDER)
        waitUntil { rows(R.id.paymentMehtodRV).isNotEmpty() }
        // Before any pick, the only saved card is not marked as default.
        val marker = dash.findViewById<RecyclerView>(R.id.paymentMehtodRV).getChildAt(0).findViewById<View>(R.id.txtDefaultMethod)
        assertEquals(View.GONE, marker.visibility)
        dash.findViewById<View>(R.id.btnAddCreditCard).performClick()
        // The payment methods screen lists cards in a ListView that is the first child of its
        // content view. Picking position 0 makes the app store that card as session.paymentMethod
        // and mark its row as default.
        answerScreen(PaymentMethodsActivity::class.java) {
            (it.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView).pick(0)
        }

        assertEquals("pm_card_1", session.paymentMethod!!.id)
        waitUntil { dash.findViewById<RecyclerView>(R.id.paymentMehtodRV).getChildAt(0)
            ?.findViewById<View>(R.id.txtDefaultMethod)?.visibility == View.VISIBLE }
    }

    /** Needs the bank screen as a dialog destination: the wallet screen beneath must keep watching for the bank. */
    @Test
    fun idealDepositGoesThroughTheBankPickAndStripeConfirmation() {
        openWallet(Backend.NEW_RIDER)
        payWith("iDEAL")
        val host = dash.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!.childFragmentManager
        // The last fragment in the nav host's manager is the bank screen, and its view must exist
        // before its list can be used.
        waitUntil { dash.navController.currentDestination?.id == R.id.bankFragment && host.fragments.last().view != null }
        host.fragments.last().requireView().findViewById<ListView>(R.id.bankList).pick(0)

        // Set after the bank pick and before the confirmation screen is built, so that screen
        // answers with SUCCEEDED.
        PaymentAuthActivity.nextOutcome = PaymentOutcome.SUCCEEDED
        val started = answerScreen(PaymentAuthActivity::class.java)
        // The request code and the bank abn_amro, picked at position 0, are read from the intent
        // the app started. The deposit request flags the iDEAL method type, and the app then asks
        // the rider to confirm.
        assertEquals(10101, started.requestCode)
        assertEquals("abn_amro", (started.intent.getSerializableExtra(PaymentAuthActivity.EXTRA_PARAMS) as ConfirmPaymentParams).bank)
        assertTrue(backend.requests.single { it.path == "user/add-deposit-money" }.body!!["isIdealPaymentMethodType"].asBoolean)
        waitUntil { alert() != null }
        assertEquals("Please confirm the payment", alert()!!.message)
    }
}
