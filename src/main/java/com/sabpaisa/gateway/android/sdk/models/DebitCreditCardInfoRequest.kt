/*
 * The body of a BIN lookup: the card number and an update flag.
 */
package com.sabpaisa.gateway.android.sdk.models

class DebitCreditCardInfoRequest(val cardNo: String, val updateFlag: Boolean)
