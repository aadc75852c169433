/*
 * A list of card brands, each a code and optional logo URL.
 */
package com.sabpaisa.gateway.android.sdk.models

class CardBrands(val cardBrands: ArrayList<Brand>) {

    class Brand(val card_brand_code: String, val logo_url: String?)
}
