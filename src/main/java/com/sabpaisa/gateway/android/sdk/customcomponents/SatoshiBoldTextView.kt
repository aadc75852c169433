/*
 * Sets the typeface to the font from FontProvider.getSatoshiBold once, at construction;
 * @JvmOverloads gives layouts the constructors they inflate with.
 */
package com.sabpaisa.gateway.android.sdk.customcomponents

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import app.ui.FontProvider

/**
 * A TextView drawn in the Satoshi bold font.
 */
class SatoshiBoldTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        // Runs after the superclass constructor, so it replaces any typeface the XML attributes
        // applied.
        typeface = FontProvider.getSatoshiBold(context)
    }
}
