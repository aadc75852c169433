/*
 * Adds view extensions: a single-tap listener for EditText built on a gesture detector, plus
 * shorthands that set isEnabled.
 */
package app.creditcard

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.core.view.GestureDetectorCompat

fun EditText.setOnSingleTapListener(doOnClick: (View) -> Unit) {
    val gestureDetector =
        GestureDetectorCompat(
            this.context,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapUp(event: MotionEvent): Boolean {
                    doOnClick(this@setOnSingleTapListener)
                    // Returning false does not mark the tap-up as consumed, so the field still
                    // handles the touch.
                    return false
                }
            }
        )

    // Replaces any touch listener already set on the field, and passes every event to the
    // detector.
    this.setOnTouchListener { view, event ->
        dispatchTouch(gestureDetector, view, event)
    }
}

private fun dispatchTouch(
    gestureDetector: GestureDetectorCompat,
    view: View,
    event: MotionEvent
) = gestureDetector.onTouchEvent(event)

/**
 * Runs the action whenever the user taps the field.
 */
fun EditText.onUserInteraction(action: () -> Unit) {
    setOnSingleTapListener { action() }
}

fun View.enable() {
    isEnabled = true
}

fun View.disable() {
    isEnabled = false
}
