package com.sabpaisa.gateway.android.sdk.upipaymentmodule

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.listener.UpiTransactionListener
import app.model.PaymentInfo
import app.model.TransactionDetails
import app.model.TransactionStatus
import app.model.UpiApp

/**
 * Opens a UPI app with a payment link for a result and reports the app's answer to the
 * UpiTransactionListener: SUBMITTED as onSubmitted, SUCCESS as onTransactionResult, anything else
 * (FAILURE, no answer, back pressed) as onFailure. An app started without PayJoin reports
 * whatever it answers as onSubmitted: the status enquiry decides.
 */
class SabPaisaUpiPayment private constructor(
    private val activity: ComponentActivity,
    val paymentInfo: PaymentInfo,
    private val app: UpiApp,
    private val mode: String?,
    private val note: String?
) {

    private var listener: UpiTransactionListener? = null

    fun setTransactionListener(listener: UpiTransactionListener) {
        this.listener = listener
    }

    /**
     * With isPayJoin the link is built from the payment's fields, otherwise intentUrl is opened as
     * given, and its answer is reported as onSubmitted. Throws (e.g. ActivityNotFoundException)
     * when the app cannot be started.
     */
    fun startPayment(isPayJoin: Boolean, intentUrl: String) {
        // Example: with PayJoin, payee shop@ybl and amount 10.00 give a link whose pa parameter
        // reads back as shop@ybl; without it, intentUrl is parsed exactly as passed in.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(if (isPayJoin) paymentLink() else intentUrl))
        // UpiApp.ALL leaves the package unset, so the system offers every app that handles the
        // link; any other value pins the intent to that one app.
        if (app != UpiApp.ALL) intent.setPackage(app.getPackageName())
        // lateinit lets the callback refer to the launcher it is being registered as; register
        // returns before any result can arrive.
        lateinit var launcher: ActivityResultLauncher<Intent>
        // The registry is used directly because registerForActivityResult is allowed only before
        // the activity starts; a registration without a lifecycle owner lasts until unregistered,
        // and the nanoTime suffix keeps each call's key distinct.
        launcher = activity.activityResultRegistry.register(
            "upi_payment_" + System.nanoTime(), ActivityResultContracts.StartActivityForResult()
        ) { result ->
            launcher.unregister()
            // The registration is removed first, then PayJoin answers are parsed and any other
            // answer is taken as submitted.
            if (isPayJoin) report(result) else listener?.onSubmitted()
        }
        try {
            launcher.launch(intent)
        } catch (e: Exception) {
            // A launch that throws never gets a result, so its registration is removed here before
            // the exception goes back to the caller.
            launcher.unregister()
            throw e
        }
    }

    private fun paymentLink(): String {
        val link = Uri.Builder().scheme("upi").authority("pay")
        // Parameters go in the fixed order pa, pn, mc, tr, tn, am, cu, mode, and a null value
        // omits its parameter. Each value is decoded and appendQueryParameter encodes it again, so
        // a value arriving as Shop%20One ends up encoded once, not twice.
        listOf(
            "pa" to paymentInfo.getVpa(), "pn" to paymentInfo.getName(),
            "mc" to paymentInfo.getPayeeMerchantCode(), "tr" to paymentInfo.getTxnId(), "tn" to note,
            "am" to paymentInfo.getAmount(), "cu" to paymentInfo.getCurrency(), "mode" to mode
        ).forEach { (key, value) ->
            // Values cut from a server link are still percent-encoded.
            if (value != null) link.appendQueryParameter(key, Uri.decode(value))
        }
        return link.build().toString()
    }

    /** The app answers in the "response" extra: txnId=..&responseCode=..&Status=..&txnRef=..&ApprovalRefNo=.. */
    private fun report(result: ActivityResult) {
        // A result with no Intent (back pressed, or cancelled without data) and an empty string
        // both end in onFailure.
        val response = result.data?.getStringExtra("response")
        if (response.isNullOrEmpty()) {
            listener?.onFailure()
            return
        }
        // Example: "txnId=U1&responseCode=00&Status=SUCCESS" becomes txnid=U1, responsecode=00,
        // status=SUCCESS; keys are lowercased so apps that differ in capitals match, and values
        // are decoded. A pair without "=" maps its whole text to an empty value, and a repeated
        // key keeps its last value.
        val fields = response.split("&").associate {
            it.substringBefore("=").lowercase() to Uri.decode(it.substringAfter("=", ""))
        }
        // The status is compared in any case, so "Success" matches too; a missing or unknown
        // status counts as FAILURE.
        val status = when (fields["status"]?.uppercase()) {
            "SUCCESS" -> TransactionStatus.SUCCESS
            "SUBMITTED" -> TransactionStatus.SUBMITTED
            else -> TransactionStatus.FAILURE
        }
        // The amount is taken from this payment's own info, not from the answer; fields the app
        // left out become null.
        val details = TransactionDetails(
            fields["txnid"], fields["responsecode"], fields["approvalrefno"], status, fields["txnref"],
            paymentInfo.getAmount()
        )
        when (status) {
            TransactionStatus.SUCCESS -> listener?.onTransactionResult(details)
            TransactionStatus.SUBMITTED -> listener?.onSubmitted()
            TransactionStatus.FAILURE -> listener?.onFailure()
        }
    }

    class Builder(private val activity: ComponentActivity) {
        /**
         * Every setter returns the builder so calls chain; unset fields stay null, except app,
         * which starts as ALL.
         */
        private var app = UpiApp.ALL
        private var payeeAddress: String? = null
        private var payeeName: String? = null
        private var merchantCode: String? = null
        private var transactionRef: String? = null
        private var amount: String? = null
        private var currency: String? = null
        private var mode: String? = null
        private var note: String? = null

        fun setApp(app: UpiApp) = apply { this.app = app }
        fun setPayeeAddress(payeeAddress: String) = apply { this.payeeAddress = payeeAddress }
        fun setPayeeName(payeeName: String) = apply { this.payeeName = payeeName }
        fun setMerchantCode(merchantCode: String) = apply { this.merchantCode = merchantCode }
        fun setTransactionRef(transactionRef: String) = apply { this.transactionRef = transactionRef }
        fun setAmount(amount: String) = apply { this.amount = amount }
        fun setCurrency(currency: String) = apply { this.currency = currency }
        fun setMode(mode: String) = apply { this.mode = mode }
        fun setNote(note: String) = apply { this.note = note }

        /**
         * transactionRef fills two PaymentInfo positions and the app's package name is passed
         * along; note goes into PaymentInfo and separately to the payment, where paymentLink uses
         * it as tn.
         */
        fun build() = SabPaisaUpiPayment(
            activity,
            PaymentInfo(
                currency, payeeAddress, payeeName, merchantCode, transactionRef, transactionRef, note,
                amount, app.getPackageName()
            ),
            app, mode, note
        )
    }
}
