package com.sabpaisa.gateway.android.sdk.models

/**
 * One payment link per UPI app; a missing link means the app is not offered.
 */
class IntentUPIResponseModel(
    val gpay: String?,
    val phonepe: String?,
    val paytm: String?,
    val bhim: String?,
    val default: String?
)
