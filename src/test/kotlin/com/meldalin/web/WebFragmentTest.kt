/*
 * Robolectric tests that drive the web screen inside DashBoardActivity against the local backend
 * supplied by BackendTest. Every test but the last opens it through openWeb, which signs in,
 * builds the activity and navigates to the web destination with a title and a URL. The tests then
 * call the WebViewClient's callbacks directly instead of loading real pages, and they read the
 * results from Robolectric shadows. The static WalletFragment.isThirdPartyPaymentSuccess is shared
 * between tests, so the test that sets it also clears it.
 */
package com.meldalin.web

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.meldalin.App
import com.meldalin.BackendTest
import com.meldalin.R
import com.meldalin.ui.DashBoardActivity
import com.meldalin.ui.location_permission.LocationPermissionActivity
import com.meldalin.ui.wallet.WalletFragment
import com.meldalin.waitUntil
import im.delight.android.webview.AdvancedWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebFragmentTest : BackendTest() {

    private lateinit var activity: DashBoardActivity
    /**
     * "amount=500" is appended with no separator, so the configured redirect URL must already end
     * in "?" or "&". The backend's web/pay page divides the amount by 100, so 500 is shown as
     * 5.00.
     */
    private val payUrl get() = backend.settings["thirdPartyPaymentRedirectUrl"].asString + "amount=500"
    /**
     * These getters look the view up again on each access, so they follow the fragment's current
     * view after navigation. They read the lateinit activity, so they throw if used before openWeb
     * or an equivalent build step.
     */
    private val webView get() = activity.findViewById<AdvancedWebView>(R.id.webView)
    /**
     * This is the client the fragment installed on its WebView, taken from the shadow so tests can
     * invoke its callbacks by hand.
     */
    private val client get() = shadowOf(webView).webViewClient

    private fun openWeb() {
        signIn()
        // setup() takes the activity through create, start and resume, so the navController is
        // ready for the next line.
        activity = Robolectric.buildActivity(DashBoardActivity::class.java).setup().get()
        activity.navController.navigate(R.id.webFragment, bundleOf("title" to "Top up", "url" to payUrl))
        // Navigation commits the fragment asynchronously, so the view only exists after a later
        // pass of the main looper.
        waitUntil { activity.findViewById<View>(R.id.webView) != null }
    }

    @Test
    fun loadsItsUrlOnceConnectedAndShowsItsTitle() {
        openWeb()
        assertEquals(payUrl, shadowOf(webView).lastLoadedUrl)
        assertEquals("Top up", activity.findViewById<TextView>(R.id.textView10).text.toString())
        // The "lets go" button stays hidden outside first-time mode; the last test checks the
        // opposite case.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnLetsGo).visibility)
    }

    @Test
    fun leavingThePageStopsWatchingTheConnectionAndComingBackLoadsItAgain() {
        openWeb()
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // The callbacks are counted instead of assuming zero, because other components may hold
        // their own. The web screen's registration is expected to be exactly one of them.
        val watching = connectivity.networkCallbacks.size
        activity.navController.navigate(R.id.transactionsFragment)
        // A missing webView means the fragment's view was destroyed, which is when its network
        // callback should be removed.
        waitUntil { activity.findViewById<View>(R.id.webView) == null }
        assertEquals(watching - 1, connectivity.networkCallbacks.size)
        activity.onBackPressedDispatcher.onBackPressed()
        // The test waits for the reload as well as for the view, so that the count is compared
        // only after the fragment has registered again.
        waitUntil { activity.findViewById<View>(R.id.webView) != null && shadowOf(webView).lastLoadedUrl == payUrl }
        assertEquals(watching, connectivity.networkCallbacks.size)
    }

    @Test
    fun successResultMarksThirdPartyPaymentAndGoesBack() {
        openWeb()
        try {
            // This is the URL the backend's pay page links to after "Pay". Finishing on it must
            // store the success marker and pop back to the main destination.
            client.onPageFinished(webView, "$payUrl&result=success")
            waitUntil { activity.navController.currentDestination?.id == R.id.mainFragment }
            assertEquals("ThirdPartyPaymentSuccess", WalletFragment.isThirdPartyPaymentSuccess)
        } finally {
            // This resets the static so that later tests do not see a payment they never made.
            WalletFragment.isThirdPartyPaymentSuccess = ""
        }
    }

    @Test
    fun telLinkOpensTheDialer() {
        openWeb()
        // Returning true means the WebView itself does not try to load the tel: URL; the client
        // hands it to the dialer instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+31201234567"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals("tel:+31201234567", intent.dataString)
    }

    @Test
    fun intentLinkLoadsItsBrowserFallbackAndAMalformedOneIsLeft() {
        openWeb()
        val fallback = backend.url + "pay/fallback"
        // The fallback travels as the S.browser_fallback_url extra. It is Uri.encode-escaped so
        // that its own ":" and "/" characters do not break the intent syntax.
        val link = "intent://pay#Intent;scheme=bank;S.browser_fallback_url=${Uri.encode(fallback)};end"
        assertTrue(client.shouldOverrideUrlLoading(webView, link))
        assertEquals(fallback, shadowOf(webView).lastLoadedUrl)
        // This link has no ";end" and no fallback. It is still reported as handled, and
        // lastLoadedUrl keeps the earlier fallback, which shows that nothing new was loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://pay#Intent;scheme=bank"))
        assertEquals(fallback, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun firstTimeModeWithLocationGrantedEndsOnTheMainScreen() {
        // The tutorial flag is cleared before the activity is built; the app is expected to set it
        // back to true in first-time mode.
        signIn().showTutorial = false
        activity = Robolectric.buildActivity(DashBoardActivity::class.java).setup().get()
        waitUntil { activity.findViewById<View>(R.id.btnLetsGo)?.visibility == View.VISIBLE }
        assertEquals("file:///android_asset/intro.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(session.showTutorial)

        activity.findViewById<View>(R.id.btnLetsGo).performClick()
        // This is taken as a for-result start because the permission screen's answer is fed back
        // by hand below.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LocationPermissionActivity::class.java.name, started.intent.component?.className)

        // Permission and a last known GPS fix are set up before the permission screen runs, so it
        // can finish on its own with RESULT_OK.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.37; longitude = 4.89; time = 1 }
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        // The screen is built with the exact intent the dashboard started, just as the system
        // would launch it.
        val screen = Robolectric.buildActivity(LocationPermissionActivity::class.java, started.intent).setup().get()
        waitUntil { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(52.37, App.instance.latLng!!.latitude, 1e-9)

        // Robolectric does not pass results between activities built separately, so the permission
        // screen's result is delivered to the dashboard here.
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        waitUntil { activity.navController.currentDestination?.id == R.id.mainFragment }
    }
}
