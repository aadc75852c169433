/*
 * The answer to a confirm call: the bankUrl and epUrl links or an errorMessage, the transaction
 * ids and amount, and udf1 to udf10, all nullable.
 */
package com.sabpaisa.gateway.android.sdk.models

class CreditCardResponse(
    val bankUrl: String?,
    val errorMessage: String?,
    val epUrl: String?,
    val mid: String?,
    val txnAmount: Double?,
    val clientName: String?,
    val clientCode: String?,
    val clientTxnId: String?,
    val sabpaisaTxnId: String?,
    val bankName: String?,
    val udf1: String?,
    val udf2: String?,
    val udf3: String?,
    val udf4: String?,
    val udf5: String?,
    val udf6: String?,
    val udf7: String?,
    val udf8: String?,
    val udf9: String?,
    val udf10: String?
)
