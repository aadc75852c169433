package com.sabpaisa.gateway.android.sdk.models

/**
 * The merchant init answer; no caller reads a field of it.
 */
class MerchantInitResponse
