package com.meldalin.sdk.view

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Shrinks the view while it is pressed; the click itself still reaches its listener.
 */
@SuppressLint("ClickableViewAccessibility")
fun View.applyClickShrink(scale: Float = 0.95f) {
    setOnTouchListener { view, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> view.animate().scaleX(scale).scaleY(scale).setDuration(80).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.animate().scaleX(1f).scaleY(1f).setDuration(80).start()
        }
        false
    }
}
