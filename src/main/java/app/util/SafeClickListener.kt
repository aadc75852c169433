/*
 * Drops any click that arrives within intervalMillis of the last accepted click.
 */
package app.util

import android.os.SystemClock
import android.view.View

class SafeClickListener(
    private val intervalMillis: Int = 1000,
    private val onSafeClick: (View) -> Unit
) : View.OnClickListener {

    private var lastClickTime = 0L

    override fun onClick(v: View) {
        // Example with an interval of 1000: clicks at 5000 and 6000 ms run, while one at 5600 is
        // dropped without resetting the timer.
        if (SystemClock.elapsedRealtime() - lastClickTime < intervalMillis) return
        lastClickTime = SystemClock.elapsedRealtime()
        onSafeClick(v)
    }
}
