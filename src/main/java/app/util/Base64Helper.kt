package app.util

import android.util.Base64

/**
 * Base64 on one line, like java.util.Base64's basic encoder.
 */
object Base64Helper {

    /**
     * NO_WRAP leaves out the line breaks that DEFAULT adds every 76 characters.
     */
    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
