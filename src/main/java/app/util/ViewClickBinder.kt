/*
 * Attaches click handlers to views through SafeClickListener, either directly or through the View
 * extension below, and checks email and mobile text.
 */
package app.util

import android.util.Patterns
import android.view.View

/**
 * Clicks that must not repeat go through SafeClickListener.
 */
object ViewClickBinder {

    fun bindClick(view: View, onClick: (View) -> Unit) {
        view.setOnClickListener(SafeClickListener(onSafeClick = onClick))
    }

    /**
     * Null or empty text is false before the platform email pattern is tried; otherwise the whole
     * text must match it.
     */
    fun isValidEmail(email: CharSequence?): Boolean =
        !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /** Exactly ten digits. */
    fun isValidMobile(mobile: CharSequence?): Boolean =
        mobile != null && Regex("[0-9]{10}").matches(mobile)
}

fun View.bindClick(onClick: (View) -> Unit) = ViewClickBinder.bindClick(this, onClick)
