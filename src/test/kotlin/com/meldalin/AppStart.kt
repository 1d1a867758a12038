/*
 * Launches the login activity under Robolectric against the test backend and prints an outline of
 * the first screen's visible buttons, fields and texts. The picture subclass also renders the
 * window to a PNG.
 */
package com.meldalin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.meldalin.ui.loginflow.login.LoginActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start command (scripts/start.sh), not a test: the launcher screen against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
open class AppStart : BackendTest() {

    /**
     * Overridden to true by AppStartPicture to also save the screenshot.
     */
    open val picture = false

    @Test
    fun start() {
        println("Backend stand-in listening on ${backend.url}")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With an always-true condition, this idles the main looper once and returns.
        waitUntil { true }
        val root = activity.window.decorView
        println("First screen: ${activity.javaClass.simpleName}")
        describe(root)
        if (picture) {
            // The bitmap takes the laid-out decor view's pixel size, which the @Config qualifiers
            // decide.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture: ${file.absolutePath}")
        }
    }

    private fun describe(view: View) {
        // A view that is not visible is skipped along with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Button and EditText are both TextViews, so they must be matched before the TextView
        // branch.
        when (view) {
            is Button -> println("  [button] ${view.text}")
            is EditText -> println("  [field] ${view.hint}")
            is TextView -> if (view.text.isNotEmpty()) println("  [text] ${view.text}")
            is ViewGroup -> for (i in 0 until view.childCount) describe(view.getChildAt(i))
        }
    }
}

/**
 * Native graphics mode makes draw render real pixels into the bitmap.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartPicture : AppStart() {
    override val picture = true
}
