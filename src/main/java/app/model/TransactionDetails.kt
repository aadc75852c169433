/*
 * Holds the outcome of one transaction: two ids, a response code, an approval reference, a status
 * and the amount. Values are fixed at construction. Only the amount, the two ids and the status
 * have getters, while responseCode and approvalRefNo are read only by equals, hashCode and
 * toString. Unlike PaymentInfo it is not Serializable, so it cannot be placed in an Intent or
 * Bundle as a Serializable extra.
 */
package app.model

class TransactionDetails(
    transactionId: String?,
    responseCode: String?,
    approvalRefNo: String?,
    transactionStatus: TransactionStatus,
    transactionRefId: String?,
    amount: String?
) {

    private val transactionId: String? = transactionId

    private val responseCode: String? = responseCode

    private val approvalRefNo: String? = approvalRefNo
    /**
     * The only non-null field, so callers of getTransactionStatus need no null check.
     */
    private val transactionStatus: TransactionStatus = transactionStatus

    private val transactionRefId: String? = transactionRefId

    private val amount: String? = amount

    fun getAmount(): String? {
        return amount
    }

    fun getTransactionId(): String? {
        return transactionId
    }

    fun getTransactionRefId(): String? {
        return transactionRefId
    }

    fun getTransactionStatus(): TransactionStatus {
        return transactionStatus
    }

    /**
     * Compares all six fields; the status is compared by enum identity.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TransactionDetails) return false

        return transactionId == other.transactionId
                && responseCode == other.responseCode
                && approvalRefNo == other.approvalRefNo
                && transactionStatus == other.transactionStatus
                && transactionRefId == other.transactionRefId
                && amount == other.amount
    }

    /**
     * transactionStatus is an enum whose hashCode is identity-based and can differ between process
     * runs, so this hash must not be persisted or compared across runs. Null fields add 0.
     */
    override fun hashCode(): Int {
        var result = transactionId?.hashCode() ?: 0

        result = 31 * result + (responseCode?.hashCode() ?: 0)
        result = 31 * result + (approvalRefNo?.hashCode() ?: 0)
        result = 31 * result + transactionStatus.hashCode()
        result = 31 * result + (transactionRefId?.hashCode() ?: 0)
        result = 31 * result + (amount?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TransactionDetails(transactionId=$transactionId, responseCode=$responseCode," +
                " approvalRefNo=$approvalRefNo, transactionStatus=$transactionStatus," +
                " transactionRefId=$transactionRefId," +
                " amount=$amount)"
    }

}
