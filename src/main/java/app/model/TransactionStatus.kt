/*
 * The three states a TransactionDetails status can take.
 */
package app.model

enum class TransactionStatus {
    FAILURE,
    SUCCESS,
    SUBMITTED
}
