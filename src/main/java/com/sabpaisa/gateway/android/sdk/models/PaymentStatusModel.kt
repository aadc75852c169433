/*
 * The status enquiry's key, client code and client transaction id, as proceedWithPayment builds
 * it.
 */
package com.sabpaisa.gateway.android.sdk.models

class PaymentStatusModel(val clientCode: String?, val clientTxnId: String?)
