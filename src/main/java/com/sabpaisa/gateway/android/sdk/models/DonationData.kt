/*
 * One donation option: name, optional amount, and a mutable amountAdded flag.
 */
package com.sabpaisa.gateway.android.sdk.models

class DonationData(
    val donationDetailsId: Int?,
    val donationName: String,
    val donationAmount: Double?,
    var amountAdded: Boolean?
)
