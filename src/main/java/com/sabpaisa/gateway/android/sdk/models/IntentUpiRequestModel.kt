/*
 * Transaction, payer and merchant fields for an intent UPI request, all mutable; udf1 to udf10 and
 * donationAmount default to null, so callers may pass only the first eleven.
 */
package com.sabpaisa.gateway.android.sdk.models

class IntentUpiRequestModel(
    var clientTxnId: String?,
    var txnAmount: String?,
    var payerName: String?,
    var payerEmail: String?,
    var payerMobile: String?,
    var mid: String?,
    var clientName: String?,
    var clientCode: String?,
    var sabpaisaTxnId: String?,
    var spTxnId: String?,
    var bankName: String?,
    var udf1: String? = null,
    var udf2: String? = null,
    var udf3: String? = null,
    var udf4: String? = null,
    var udf5: String? = null,
    var udf6: String? = null,
    var udf7: String? = null,
    var udf8: String? = null,
    var udf9: String? = null,
    var udf10: String? = null,
    var donationAmount: Double? = null
)
