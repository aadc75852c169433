package app.ui

/**
 * Told when the expiry field holds a complete MM/YY.
 */
interface OnExpDateCompleteListener {
    /**
     * Fires once the date is complete. Nothing is passed along.
     */
    fun onComplete()
}
