/*
 * Callback for reporting a chosen card as a string and a separate confirm action.
 */
package app.ui

interface CardSelectionListener {
    fun onCardSelected(card: String)

    fun onConfirm()
}
