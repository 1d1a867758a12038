/*
 * Drives LoginActivity under Robolectric against the backend and checks what a login leaves
 * behind: the session token, the deposit flag, the configuration, the currency fleet and the next
 * activity started. logIn types the email and password, clicks and returns at once. Callers then
 * wait either for the activity to finish or for an AlertDialog. Failures come from a wrong
 * password, an unverified account, or paths added to backend.dropped, whose answers then break
 * off.
 */
package com.meldalin.login

import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.meldalin.App
import com.meldalin.BackendTest
import com.meldalin.R
import com.meldalin.backend.Backend
import com.meldalin.ui.DashBoardActivity
import com.meldalin.ui.dialog.AlertDialog
import com.meldalin.ui.loginflow.login.LoginActivity
import com.meldalin.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest : BackendTest() {

    private fun logIn(email: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etEmail).setText(email)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<TextView>(R.id.btnLogin).performClick()
        return activity
    }

    /**
     * Reads the text from the dialog's txtMessage view, so the check covers what is displayed
     * rather than a field.
     */
    private fun dialogMessage(activity: FragmentActivity): String {
        waitUntil { activity.supportFragmentManager.findFragmentByTag("AlertDialog") != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("AlertDialog") as AlertDialog
        return dialog.requireView().findViewById<TextView>(R.id.txtMessage).text.toString()
    }

    @Test
    fun launcherShowsLogInThenDashboardOnceSignedIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(login.findViewById<TextView>(R.id.btnLogin).isShown)

        // Once signIn has stored a session, a new LoginActivity finishes at once and starts
        // DashBoardActivity, which opens on mainFragment.
        signIn()
        val skipped = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(skipped.isFinishing)
        val intent = shadowOf(skipped).nextStartedActivity
        assertEquals(DashBoardActivity::class.java.name, intent.component!!.className)
        val dashboard = Robolectric.buildActivity(DashBoardActivity::class.java, intent).setup().get()
        assertEquals(R.id.mainFragment, dashboard.navController.currentDestination!!.id)
    }

    @Test
    fun logInStoresTokenDepositConfigAndFleetThenOpensDashboard() {
        // A location is set before logging in so the test can check that the app/config request
        // carries its latitude. The 0.0 delta requires the exact value.
        App.instance.latLng = android.location.Location("gps").apply { latitude = 52.37; longitude = 4.89 }
        val activity = logIn(Backend.RIDER, "ride123")
        waitUntil { activity.isFinishing }
        val user = backend.user(Backend.RIDER)
        assertEquals(user.token, session.token)
        assertEquals(user.depositPaid, session.isDepositPaid)
        assertEquals(user.token, session.auth!!.token)
        // Both the stored configuration and App.instance.currencyFleetId take fleet-1 from the
        // config answer.
        assertEquals("fleet-1", session.config!!.defaultFleet)
        assertEquals("fleet-1", App.instance.currencyFleetId)
        val config = backend.requests.last { it.path.endsWith("app/config") }.body!!
        assertEquals(52.37, config.get("latitude").asDouble, 0.0)
        assertEquals(DashBoardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPasswordAndUnverifiedAccountShowTheirMessages() {
        val wrong = logIn(Backend.RIDER, "nope")
        assertEquals("Invalid email or password", dialogMessage(wrong))
        // A refused login must leave the session token empty.
        assertTrue(session.token.isEmpty())

        val unverified = logIn(Backend.UNVERIFIED, "ride123")
        // The unverified account's message is only checked for being non-empty, and the activity
        // must not finish.
        assertTrue(dialogMessage(unverified).isNotEmpty())
        assertTrue(!unverified.isFinishing && session.token.isEmpty())
    }

    @Test
    fun answersThatBreakOffShowAnErrorOrLogInWithoutTheConfiguration() {
        // When the login answer breaks off, the dialog is shown with an empty message and no token
        // is stored.
        backend.dropped += "user/login"
        val cut = logIn(Backend.RIDER, "ride123")
        assertEquals("", dialogMessage(cut))
        assertTrue(!cut.isFinishing && session.token.isEmpty())

        // Cleared first, otherwise user/login would stay dropped and the second login could not
        // succeed.
        backend.dropped.clear()
        // Losing only the config answer still logs in and stores the token, but session.config
        // stays null.
        backend.dropped += "app/config"
        val withoutConfig = logIn(Backend.RIDER, "ride123")
        waitUntil { withoutConfig.isFinishing }
        assertEquals(backend.user(Backend.RIDER).token, session.token)
        assertEquals(null, session.config)
    }
}
