package com.meldalin

import android.os.Looper
import com.google.gson.Gson
import com.meldalin.backend.Backend
import com.meldalin.sdk.api.response.Config
import com.meldalin.sdk.utils.Session
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Before
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf

/** Pumps the main looper until [cond] holds; OkHttp, Glide and Lottie work on real threads. */
fun waitUntil(timeoutMs: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in ${timeoutMs}ms")
        Thread.sleep(20)
    }
}

/** Waits until no request is running, then runs what their answers left on the main looper. */
fun settle() {
    val client: OkHttpClient = GlobalContext.get().get()
    waitUntil { client.dispatcher.runningCallsCount() == 0 }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Starts the backend stand-in and points the app at it; stops both after each test. */
abstract class BackendTest {
    lateinit var backend: Backend
    /** What reached the main thread's uncaught-exception handler, which on a device ends the app. */
    private val crashes = mutableListOf<Throwable>()
    private val handler = Thread.currentThread().uncaughtExceptionHandler

    @Before
    fun startBackend() {
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        backend = Backend.start()
        System.setProperty("meldalin.baseUrl", backend.url)
        System.setProperty("meldalin.encryptionKey", Backend.DEFAULT_KEY)
    }

    @After
    fun stopBackend() {
        stopKoin()
        backend.close()
        Thread.currentThread().uncaughtExceptionHandler = handler
        crashes.firstOrNull()?.let { throw AssertionError("the app crashed", it) }
    }

    val session: Session get() = GlobalContext.get().get()

    /** What a log-in as [email] leaves in the session, taken from the stand-in's own state. */
    fun signIn(email: String = Backend.RIDER): Session = session.apply {
        val user = backend.user(email)
        token = user.token
        isDepositPaid = user.depositPaid
        auth = com.meldalin.sdk.api.response.Auth(user.token, user.depositPaid, user.id, user.email)
        config = Gson().fromJson(backend.settings, Config::class.java)
        showTutorial = true
        App.instance.currencyFleetId = config?.defaultFleet
    }
}
