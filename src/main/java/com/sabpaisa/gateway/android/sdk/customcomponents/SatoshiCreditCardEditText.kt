package com.sabpaisa.gateway.android.sdk.customcomponents

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import androidx.appcompat.widget.AppCompatEditText
import app.ui.CardSelectionListener
import app.ui.FontProvider

/**
 * Card number field: keeps digits only, grouped in fours ("4111 1111 1111 1111", 19 characters for
 * 16 digits). Every change reports the digits to the listener; a complete number is also confirmed
 * and moves the focus to the next field.
 */
class SatoshiCreditCardEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private var nextField: EditText? = null
    private var cardListener: CardSelectionListener? = null
    /**
     * The replace call below runs this watcher again; this flag makes that inner pass return at
     * once.
     */
    private var formatting = false

    init {
        typeface = FontProvider.getSatoshiMedium(context)
        // 19 characters hold 16 digits and the 3 spaces between groups; this replaces any filters
        // set in the layout.
        filters = arrayOf(InputFilter.LengthFilter(MAX_LENGTH))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (formatting || s == null) return
                // Digits past the sixteenth are dropped, e.g. from a pasted longer number.
                val digits = s.filter { it.isDigit() }.take(MAX_DIGITS).toString()
                val formatted = digits.chunked(4).joinToString(" ")
                if (formatted != s.toString()) {
                    // The cursor stays behind the same number of digits as before the change.
                    val cursor = selectionEnd.coerceIn(0, s.length)
                    val digitsBeforeCursor = s.subSequence(0, cursor).count { it.isDigit() }
                    formatting = true
                    s.replace(0, s.length, formatted)
                    formatting = false
                    val position = if (digitsBeforeCursor == 0) 0
                    else digitsBeforeCursor + (digitsBeforeCursor - 1) / 4
                    setSelection(position.coerceAtMost(formatted.length))
                }
                // Called once per user edit, with the empty string when the field is cleared.
                cardListener?.onCardSelected(digits)
                // Fires on every edit that leaves 16 digits, not only the first.
                if (digits.length == MAX_DIGITS) {
                    cardListener?.onConfirm()
                    nextField?.requestFocus()
                }
            }
        })
    }

    /** The field that takes the focus once the number is complete. */
    fun setRequestFocusItem(view: EditText) {
        nextField = view
    }

    fun setCardSelectionListener(listener: CardSelectionListener) {
        cardListener = listener
    }

    companion object {
        private const val MAX_DIGITS = 16
        private const val MAX_LENGTH = 19
    }
}
