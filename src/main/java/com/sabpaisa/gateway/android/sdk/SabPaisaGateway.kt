/*
 * Collects one payment's payer and merchant data through a chained builder into a read-only
 * object, which init publishes with the caller's callback in companion fields before it starts the
 * checkout screen. Those companion fields are process-wide shared state: a later init replaces
 * both, and the three endpoint URLs are plain mutable fields. A null activity in init still stores
 * the payment but opens nothing.
 */
package com.sabpaisa.gateway.android.sdk

import android.app.Activity
import android.content.Intent
import com.sabpaisa.gateway.android.sdk.activity.CheckoutPaymentInformationActivity
import com.sabpaisa.gateway.android.sdk.interfaces.IPaymentSuccessCallBack
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel

/**
 * Entry of the gateway: holds the payer's and merchant's data of one payment. init keeps it, with
 * the caller's callback, in the companion, where the checkout screens read it.
 */
class SabPaisaGateway private constructor(builder: Builder) {

    /**
     * Each property is copied once from the builder, so later builder calls leave a built instance
     * unchanged.
     */
    val amount: Double? = builder.amount
    val firstName: String? = builder.firstName
    val lastName: String? = builder.lastName
    val mobileNumber: String? = builder.mobileNumber
    val emailId: String? = builder.emailId
    val clientCode: String? = builder.clientCode
    val aesApiIv: String? = builder.aesApiIv
    val aesApiKey: String? = builder.aesApiKey
    val transUserName: String? = builder.transUserName
    val transUserPassword: String? = builder.transUserPassword
    val isProd: Boolean = builder.isProd

    fun init(activity: Activity?, callback: IPaymentSuccessCallBack<TransactionResponsesModel>) {
        // Both fields are set before the checkout starts, because its onCreate reads gateway and
        // its results go to callback.
        gateway = this
        Companion.callback = callback
        activity?.startActivity(Intent(activity, CheckoutPaymentInformationActivity::class.java))
    }

    class Builder {
        internal var amount: Double? = null
        internal var firstName: String? = null
        internal var lastName: String? = null
        internal var mobileNumber: String? = null
        internal var emailId: String? = null
        internal var clientCode: String? = null
        internal var aesApiIv: String? = null
        internal var aesApiKey: String? = null
        internal var transUserName: String? = null
        internal var transUserPassword: String? = null
        internal var isProd: Boolean = false

        /**
         * Each setter returns the same Builder, so calls chain; an unset field stays null, and
         * isProd stays false.
         */
        fun setAmount(amount: Double) = apply { this.amount = amount }
        fun setFirstName(firstName: String?) = apply { this.firstName = firstName }
        fun setLastName(lastName: String?) = apply { this.lastName = lastName }
        fun setMobileNumber(mobileNumber: String?) = apply { this.mobileNumber = mobileNumber }
        fun setEmailId(emailId: String?) = apply { this.emailId = emailId }
        fun setClientCode(clientCode: String?) = apply { this.clientCode = clientCode }
        fun setAesApiIv(aesApiIv: String?) = apply { this.aesApiIv = aesApiIv }
        fun setAesApiKey(aesApiKey: String?) = apply { this.aesApiKey = aesApiKey }
        fun setTransUserName(transUserName: String?) = apply { this.transUserName = transUserName }
        fun setTransUserPassword(transUserPassword: String?) = apply { this.transUserPassword = transUserPassword }
        fun setIsProd(isProd: Boolean) = apply { this.isProd = isProd }

        fun build() = SabPaisaGateway(this)
    }

    companion object {
        /** The payment that init started last. */
        var gateway: SabPaisaGateway? = null
        var callback: IPaymentSuccessCallBack<TransactionResponsesModel>? = null

        var initUrlSabpaisa: String? = null
        var endPointBaseUrlSabpaisa: String? = null
        var txnEnquiryEndpointSabpaisa: String? = null

        /**
         * Shorthand for Builder(); its build() then calls the private constructor.
         */
        fun builder() = Builder()

        /**
         * The page on the endpoint host at which a finished payment lands; its query carries the
         * result.
         */
        fun getCallbackUrl(): String = "${endPointBaseUrlSabpaisa?.trimEnd('/')}/SabPaisa/sdkCallback"
    }
}
