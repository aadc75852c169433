/*
 * Loads the bundled Roboto, Raleway and Satoshi typefaces from font resources through
 * ResourcesCompat, one getter per face, so fonts are resolved in a single place.
 */
package app.ui

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.sabpaisa.gateway.android.sdk.R

object FontProvider {

    /**
     * The !! assertion throws NullPointerException on a null context, as in every getter here, so
     * callers need a live context.
     */
    fun getRobotoRegular(context: Context?): Typeface? {
        return ResourcesCompat.getFont(context!!, R.font.roboto_regular)
    }

    fun getRalewayMedium(context: Context?): Typeface? {
        return ResourcesCompat.getFont(context!!, R.font.raleway_medium)
    }

    fun getRalewayBold(context: Context?): Typeface? {
        return ResourcesCompat.getFont(context!!, R.font.raleway_bold)
    }

    fun getSatoshiBold(context: Context?): Typeface? {
        return ResourcesCompat.getFont(context!!, R.font.satoshi_bold)
    }

    fun getSatoshiMedium(context: Context?): Typeface? {
        return ResourcesCompat.getFont(context!!, R.font.satoshi_medium)
    }

    fun getSatoshiRegular(context: Context?): Typeface? {
        return ResourcesCompat.getFont(context!!, R.font.satoshi_regular)
    }
}
