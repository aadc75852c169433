package com.sabpaisa.gateway.android.sdk.models

/**
 * The transaction-status answer, with the result fields of TransactionResponsesModel.
 */
class PaymentStatusResponseModel(
    val payerName: String?,
    val payerEmail: String?,
    val payerMobile: String?,
    val clientTxnId: String?,
    val payerAddress: String?,
    val paymentMode: String?,
    val bankName: String?,
    val amount: String?,
    val paidAmount: String?,
    val amountType: String?,
    val clientCode: String?,
    val status: String?,
    val statusCode: String?,
    val challanNumber: String?,
    val sabpaisaMessage: String?,
    val bankMessage: String?,
    val bankErrorCode: String?,
    val sabpaisaErrorCode: String?,
    val bankTxnId: String?,
    val sabpaisaTxnId: String?,
    val transDate: String?
)
