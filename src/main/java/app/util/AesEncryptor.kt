/*
 * Encrypts a string with AES/CBC/PKCS5 and returns Base64 text; the key, IV and plaintext are
 * taken as UTF-8 bytes.
 */
package app.util

import android.os.Build
import java.nio.charset.StandardCharsets
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesEncryptor {

    fun encrypt(key: String, initVector: String, value: String): String {

        // The IV must encode to exactly 16 bytes and the key to 16, 24 or 32, or init throws. For
        // example, a 16-character ASCII key selects AES-128.
        val iv = IvParameterSpec(initVector.toByteArray(StandardCharsets.UTF_8))
        val skeySpec = SecretKeySpec(key.toByteArray(StandardCharsets.UTF_8), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv)
        val encrypted = cipher.doFinal(value.toByteArray())
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Base64.getEncoder().encode(encrypted).toString(Charsets.UTF_8)
        } else {
            // Used below API 26, where java.util.Base64 is unavailable.
            Base64Helper.encode(encrypted)
        }
    }
}
