package app.callback

/**
 * A dialog's answer: confirmed (CancelDialogFragment's yes), its button chosen, or left with back.
 */
interface SelectionCallback {
    /**
     * Only the confirming dialog's positive answer arrives here.
     */
    fun onConfirm()
    fun onSelected()
    fun onCancelled()
}
