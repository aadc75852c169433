package com.sabpaisa.gateway.android.sdk.models

/**
 * clientId is a String here, while other models hold it as a number.
 */
class VpaValidationUPiIdRequestBody(val vpa: String, val clientId: String)
