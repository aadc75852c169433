package com.sabpaisa.gateway.android.sdk.models

/**
 * One fee slab: it covers request amounts from slabFloor to slabCeiling, both ends inclusive.
 * feeType "PERCENTAGE" takes feeValue percent of the amount, any other type (e.g. "FLAT") feeValue rupees;
 * gstPercentage is charged on the fee.
 */
class FeeList(
    val slabFloor: Double,
    val slabCeiling: Double,
    val feeType: String?,
    val feeValue: Double?,
    val gstPercentage: Double?
)
