package app.listener

import app.model.TransactionDetails

/**
 * Reports a detailed result, a bare failure with no details, or submission.
 */
interface TransactionListener2 {
    fun onTransactionResult(transactionDetails: TransactionDetails)
    fun onFailure()
    fun onSubmitted()
}
