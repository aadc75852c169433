package com.sabpaisa.gateway.android.sdk.models

/**
 * The bank (or wallet) behind a mapping.
 */
class Endpoint(
    val bankId: Int?,
    val bankName: String?,
    val bankLogoUrl: String?
)
