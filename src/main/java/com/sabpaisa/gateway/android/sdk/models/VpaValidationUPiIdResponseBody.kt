package com.sabpaisa.gateway.android.sdk.models

/**
 * Only the validity flag comes back; no reason for a rejection is carried.
 */
class VpaValidationUPiIdResponseBody(val valid: Boolean)
