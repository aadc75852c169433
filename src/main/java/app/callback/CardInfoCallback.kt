/*
 * Single-callback receiver for a card info lookup, with no failure path.
 */
package app.callback

import com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoResponse

interface CardInfoCallback {

    fun onSuccess(response: DebitCreditCardInfoResponse)
}
