/*
 * The card fields of a confirm request; cardType starts null and is set separately.
 */
package com.sabpaisa.gateway.android.sdk.models

class CardBean(
    val cardNumber: String?,
    val cardHolderName: String?,
    val cvv: String?,
    val cardName: String?,
    val expiryMonth: String?,
    val expiryYear: String?
) {
    var cardType: String? = null
}
