/*
 * Carries payer, amounts, pay mode, endpoint and optional card for one confirmation; paidAmount,
 * payMode, endPoint and binUpdateFlag stay mutable, so a built request can still be adjusted.
 */
package com.sabpaisa.gateway.android.sdk.models

/**
 * The body of every confirm call. Arguments are positional at the call sites.
 */
class CreditCardRequest(
    val clientId: Long?,
    var paidAmount: Double,
    val payerAddress: String?,
    val clientTxnId: String?,
    val clientName: String?,
    val clientCode: String?,
    val requestAmount: Double?,
    val payerEmail: String?,
    val payerMobile: String?,
    val amountType: String?,
    var payMode: PayMode?,
    var endPoint: Endpoint?,
    val deviceId: String?,
    val channelId: String?,
    val cardBean: CardBean?,
    var binUpdateFlag: Boolean,
    val donationAmount: Double? = null,
    val browserDetails: String? = null
) {
    /**
     * Not a constructor parameter: null unless assigned afterwards.
     */
    var udf1: String? = null
}
