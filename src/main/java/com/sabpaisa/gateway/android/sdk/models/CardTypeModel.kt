package com.sabpaisa.gateway.android.sdk.models

/**
 * A card brand offered in the card-type dialog; index is its position in the cached list.
 */
class CardTypeModel(
    val cardType: String,
    val cardName: String?,
    val cardTypeCode: String?,
    val priority: Int,
    val index: Int,
    val imageUrl: String?
)
