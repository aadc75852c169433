package com.sabpaisa.gateway.android.sdk.models

/**
 * BIN lookup answer; the names are the JSON names. card_Type_Code is "CC" or "DC".
 */
class DebitCreditCardInfoResponse(
    val card_Bin: String?,
    val card_Brand: String?,
    val card_Type_Code: String?,
    val card_Type: String?,
    val issuer_Bank: String?,
    val card_Brand_Code: String?,
    val card_Category: String?,
    val country_Name: String?,
    val country_Code: String?,
    val issuer_Website: String?,
    val issuer_Phone: String?,
    val prepaid: Boolean,
    val detail: String?
)
