package com.sabpaisa.gateway.android.sdk.interfaces

/**
 * Receives the end of a payment started with SabPaisaGateway.init.
 */
interface IPaymentSuccessCallBack<T> {
    /**
     * Both outcomes carry the same type; which method is called tells success from failure.
     */
    fun onPaymentSuccess(response: T)
    fun onPaymentFail(response: T)
}
