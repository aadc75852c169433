package com.sabpaisa.gateway.android.sdk.customcomponents

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import androidx.appcompat.widget.AppCompatEditText
import app.ui.FontProvider
import app.ui.OnExpDateCompleteListener

/**
 * Expiry date field in the form MM/YY: keeps four digits and puts the "/" after the month. A
 * complete date moves the focus to the next field (the CVV) and calls the listener.
 */
class SatoshiExpDateEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private var nextField: EditText? = null
    private var completeListener: OnExpDateCompleteListener? = null
    /**
     * The replace call below runs this watcher again; this flag makes that inner pass return at
     * once.
     */
    private var formatting = false

    init {
        typeface = FontProvider.getSatoshiMedium(context)
        filters = arrayOf(InputFilter.LengthFilter(MAX_LENGTH))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (formatting || s == null) return
                // A typed "/" is dropped with every other non-digit and put back below; only the
                // first four digits count.
                val digits = s.filter { it.isDigit() }.take(4).toString()
                // "0729" becomes "07/29"; the "/" appears once the year is being typed.
                val formatted = if (digits.length > 2) digits.substring(0, 2) + "/" + digits.substring(2) else digits
                if (formatted != s.toString()) {
                    formatting = true
                    s.replace(0, s.length, formatted)
                    formatting = false
                    // Unlike the card field, the cursor always goes to the end.
                    setSelection(formatted.length)
                }
                // The month is not checked here: "13/99" also counts as complete. Fires on every
                // edit that leaves five characters.
                if (formatted.length == MAX_LENGTH) {
                    nextField?.requestFocus()
                    completeListener?.onComplete()
                }
            }
        })
    }

    /** The field that takes the focus, and the listener told, once the date is complete. */
    fun setNextFocusField(view: EditText, listener: OnExpDateCompleteListener) {
        nextField = view
        completeListener = listener
    }

    companion object {
        private const val MAX_LENGTH = 5
    }
}
