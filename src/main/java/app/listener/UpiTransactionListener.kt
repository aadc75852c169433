/*
 * Receives a UPI payment's outcome: full details, a bare failure, or a submission notice.
 */
package app.listener

import app.model.TransactionDetails

interface UpiTransactionListener {
    fun onTransactionResult(transactionDetails: TransactionDetails)
    fun onFailure()
    fun onSubmitted()
}
