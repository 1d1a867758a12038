/*
 * Small View and NavController helpers shared by the screens: visibility and enabled toggles, a
 * click listener that drops quick repeats, a rounded two-colour button background, and navigation
 * calls that do nothing when the move cannot be made.
 */
package com.meldalin.sdk.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.navigation.NavController
import androidx.navigation.NavDirections

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.enable() {
    isEnabled = true
}

fun View.disable() {
    isEnabled = false
}

/**
 * Runs [action] on click, ignoring clicks that follow the last handled one within [debounceTime].
 */
fun View.clickWithDebounce(debounceTime: Long = 600L, action: () -> Unit) {
    setOnClickListener(object : View.OnClickListener {
        private var lastClickTime: Long? = null
        override fun onClick(v: View) {
            val now = SystemClock.elapsedRealtime()
            // Timing is measured from the last handled click, not the last tap. With 600 ms, taps
            // at 1000, 1400 and 1600 run, skip and run, because 400 is under 600 and 600 is not.
            lastClickTime?.let { if (now - it < debounceTime) return }
            lastClickTime = now
            action()
        }
    })
}

fun Context.getGradientDrawable(firstColor: Int, secondColor: Int): Drawable =
    GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(firstColor, secondColor)).apply {
        // Turns 24 dp into pixels, so at density 2.0 the corner radius is 48 px.
        cornerRadius = 24 * resources.displayMetrics.density
    }

/**
 * Navigates only when the current destination knows the action, so a double tap cannot crash.
 */
fun NavController.navigateSafe(resId: Int, args: Bundle? = null) {
    // The current destination is checked first and the graph's own actions second; an id that is
    // found in neither is ignored.
    val action = currentDestination?.getAction(resId) ?: graph.getAction(resId)
    if (action != null) navigate(resId, args)
}

fun NavController.navigateSafe(directions: NavDirections) = navigateSafe(directions.actionId, directions.arguments)

/**
 * With no previous entry the && stops early, so the start destination is never popped and false
 * comes back.
 */
fun NavController.popBackStackSafe(): Boolean = previousBackStackEntry != null && popBackStack()
