/*
 * Runs the checkout as a chain of asynchronous Retrofit calls: a successful init post leads to the
 * details request, and its answer fills the container with the details page. Submitting that page
 * puts the pay modes page on the back stack. paymentDetails and upiMapping are the shared state
 * from which the amounts shown are recomputed, so the update methods store first and then redraw.
 * resultDelivered records that the caller's callback has heard an outcome; once it is set,
 * complete does nothing and back leaves without asking.
 */
package com.sabpaisa.gateway.android.sdk.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.callback.SelectionCallback
import app.network.RetrofitProvider
import app.network.SabPaisaApi
import app.paymentmodes.PaymentDetailsFragment
import app.paymentmodes.PaymentModesFragment
import app.util.AesEncryptor
import app.util.BankLogoLoader
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.SabPaisaGateway
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel
import dialog.CancelDialogFragment
import dialog.PaymentErrorDialogFragment
import dialog.PaymentSuccessDialogFragment
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLEncoder
import java.util.UUID
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The checkout: sends the encrypted payment request, fetches the payment details, shows the payer's
 * details and then the pay modes. A pay mode opens FinalCheckOutPageActivity, whose result (or a
 * UPI app's status enquiry) ends the payment here: a dialog and the caller's callback.
 */
class CheckoutPaymentInformationActivity : SabPaisaActivity() {

    private var paymentDetails: PaymentDetailsModel? = null
    private var upiMapping: ActiveMapping? = null
    private var modesView: View? = null
    private var amountView: TextView? = null
    private var clientNameView: TextView? = null
    /**
     * Once this is true, complete returns at once and back closes the checkout without the cancel
     * dialog.
     */
    private var resultDelivered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout_payment_information)
        amountView = findViewById(R.id.checkout_amount)
        clientNameView = findViewById(R.id.checkout_client_name)
        // Only on a first creation: after recreation the fragment manager restores the page
        // already shown, and starting again would send a second transaction.
        if (savedInstanceState == null) startPayment()
    }

    /** Encrypts the payment request with the merchant's key and IV and posts it to the init URL. */
    private fun startPayment() {
        val gateway = SabPaisaGateway.gateway
        // Either provider call can yield null; that, or no stored gateway, fails the checkout
        // before any request is sent.
        val api = RetrofitProvider.initRetrofit()?.create(SabPaisaApi::class.java)
        if (gateway == null || api == null) {
            failBeforeDetails(null, "The payment could not be started.")
            return
        }
        val clientCode = gateway.clientCode.orEmpty()
        // A fresh id for each start: a random UUID without dashes has 32 hex characters, and only
        // the first 20 are kept.
        val clientTxnId = UUID.randomUUID().toString().replace("-", "").take(20)
        // A new transaction starts: UPI app links kept from an earlier one must not be reused.
        onPaymentCompleted()
        // Only non-blank names are joined with a space, so a blank last name leaves the first name
        // alone, and with neither the text "NA" is sent.
        val payerName = listOfNotNull(gateway.firstName, gateway.lastName)
            .filter { it.isNotBlank() }.joinToString(" ").ifEmpty { "NA" }
        val request = listOf(
            "payerName" to payerName,
            "payerEmail" to (gateway.emailId ?: "NA"),
            "payerMobile" to (gateway.mobileNumber ?: "NA"),
            "clientTxnId" to clientTxnId,
            "amount" to gateway.amount.toString(),
            "clientCode" to clientCode,
            "transUserName" to gateway.transUserName.orEmpty(),
            "transUserPassword" to gateway.transUserPassword.orEmpty(),
            "callbackUrl" to SabPaisaGateway.getCallbackUrl(),
            "channelId" to "android"
        ).joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value, "UTF-8") }
        // The whole query string is encrypted with the merchant's AES key and IV, and a missing
        // key or IV becomes an empty string.
        val encData = AesEncryptor.encrypt(gateway.aesApiKey.orEmpty(), gateway.aesApiIv.orEmpty(), request)

        showProgress()
        api.initPayment(encData, clientCode).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Any HTTP 2xx moves on without reading the init body, because the details are
                // then fetched by client code and transaction id.
                if (response.isSuccessful) fetchPaymentDetails(clientCode, clientTxnId)
                else failBeforeDetails(clientTxnId, "The payment could not be started.")
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                failBeforeDetails(clientTxnId, "Please check your internet connection and try again.")
            }
        })
    }

    private fun fetchPaymentDetails(clientCode: String, clientTxnId: String) {
        val call = RetrofitProvider.getRetrofit()?.create(SabPaisaApi::class.java)
            ?.getPaymodeDetails(mapOf("clientCode" to clientCode, "clientTxnId" to clientTxnId))
        if (call == null) {
            failBeforeDetails(clientTxnId, "The payment could not be started.")
            return
        }
        call.enqueue(object : Callback<PaymentDetailsModel> {
            override fun onResponse(call: Call<PaymentDetailsModel>, response: Response<PaymentDetailsModel>) {
                // An error status or an empty body leaves body() null, and that fails the checkout
                // with its own message.
                val details = response.body()
                if (details == null) {
                    failBeforeDetails(clientTxnId, "The payment details could not be loaded.")
                    return
                }
                paymentDetails = details
                // A commit after state is saved would throw, so the details page is not shown
                // then, but paymentDetails is still kept.
                if (!supportFragmentManager.isStateSaved) {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.checkout_container, PaymentDetailsFragment.newInstance(details))
                        .commit()
                }
            }

            override fun onFailure(call: Call<PaymentDetailsModel>, t: Throwable) {
                failBeforeDetails(clientTxnId, "Please check your internet connection and try again.")
            }
        })
    }

    /** The checkout could not start: the caller is told, and the alert's OK closes the checkout. */
    private fun failBeforeDetails(clientTxnId: String?, message: String) {
        hideProgress()
        val failed = TransactionResponsesModel(
            clientTxnId = clientTxnId,
            clientCode = SabPaisaGateway.gateway?.clientCode,
            status = STATUS_FAILED,
            sabpaisaMessage = message
        )
        // The caller is told of the failure at once, and a later complete is then ignored; the
        // screen itself stays open until the alert's OK.
        resultDelivered = true
        SabPaisaGateway.callback?.onPaymentFail(failed)
        showInfo("Error", message, true) { finish() }
    }

    /** The payer's details page is up: its client name, and the amount in the header. */
    fun initUI(root: View) {
        root.findViewById<TextView>(R.id.client_name)?.text = paymentDetails?.clientName
        clientNameView?.text = paymentDetails?.clientName
        // With no view, only the header total is set, using the current mapping.
        showAmounts(null)
    }

    fun onDetailsViewCreated() {
        hideProgress()
    }

    fun onPaymentDetailsSubmitted(details: PaymentDetailsModel?) {
        paymentDetails = details
        closeSoftInputKeyboard(currentFocus)
        // Because this is on the back stack, back returns to the details page instead of offering
        // to cancel.
        supportFragmentManager.beginTransaction()
            .replace(R.id.checkout_container, PaymentModesFragment.newInstance(details))
            .addToBackStack(null)
            .commit()
    }

    /** The pay-modes page is up; its fee rows are filled from here. */
    fun initModesUI(view: View) {
        // Kept so that setUpiMapping can refresh the breakdown rows later without being given the
        // view.
        modesView = view
        clientNameView?.text = paymentDetails?.clientName
    }

    /**
     * The amounts after a change of donation or of the UPI-apps section: with a mapping its fee is
     * in the total, without one the request amount alone.
     */
    fun updateUpiSection(details: PaymentDetailsModel?, mapping: ActiveMapping?, view: View) {
        paymentDetails = details
        upiMapping = mapping
        showAmounts(view)
    }

    /** The UPI-apps mapping whose fee the shown breakdown and total include. */
    fun setUpiMapping(mapping: ActiveMapping?) {
        upiMapping = mapping
        showAmounts(modesView)
    }

    private fun showAmounts(view: View?) {
        val details = paymentDetails ?: return
        // Built from the Double's text so that 10.1 stays exactly 10.1 rather than a binary
        // fraction; a null request amount counts as 0.
        val requestAmount = BigDecimal((details.requestAmount ?: 0.0).toString())
        val mapping = upiMapping
        // When slabs overlap, the last one whose inclusive range holds the amount wins; for
        // example, slabs 0–500 and 500–2000 both hold 500, and the second one is used.
        val slab = mapping?.feeList?.lastOrNull {
            details.requestAmount!! >= it.slabFloor && details.requestAmount!! <= it.slabCeiling
        }
        // Without a mapping, or with no slab covering the amount, no fee is added and payable
        // equals the request amount.
        val payable = if (mapping != null && slab != null) BankLogoLoader.calculateFee(slab, details, mapping) else requestAmount
        view?.findViewById<TextView>(R.id.bill_amount)?.text = formatAmount(requestAmount)
        // The fee row shows payable minus the request amount, so a payable of 110 on a request of
        // 100 shows 10.00.
        view?.findViewById<TextView>(R.id.convenience_fee_amount)?.text = formatAmount(payable.subtract(requestAmount))
        // The header adds any donation to payable, so a payable of 110 with a donation of 5.5
        // shows 115.50.
        amountView?.text = formatAmount(payable.add(BigDecimal((details.donationAmount ?: 0.0).toString())))
    }

    fun showFeeUnavailable(activity: CheckoutPaymentInformationActivity) {
        activity.showAlert("Error", "This payment mode is not available for this amount. Please try another payment mode.", true)
    }

    /** Opens the pay mode's screen; its result comes back to onActivityResult. */
    fun openPaymentMode(id: Int) {
        val intent = Intent(this, FinalCheckOutPageActivity::class.java)
        intent.putExtra(FinalCheckOutPageActivity.EXTRA_PAYMENT_DETAILS, paymentDetails)
        intent.putExtra(FinalCheckOutPageActivity.EXTRA_PAYMENT_MODE, id)
        startActivityForResult(intent, REQUEST_PAYMENT_MODE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PAYMENT_MODE) return
        when (resultCode) {
            // Nobody knows how a timed-out payment ended: the status enquiry tells.
            RESULT_TIMEOUT -> proceedWithPayment(paymentDetails, this)
            // Only the success and failure codes end the payment here; any other code, such as a
            // plain back from the pay mode, is ignored, and the pay modes page stays.
            RESULT_SUCCESS, RESULT_FAILURE ->
                complete(this, resultCode, data, data?.getParcelableExtra(EXTRA_TRANSACTION_RESPONSE))
        }
    }

    /**
     * The end of the payment: success shows PaymentSuccessDialogFragment and hands the response to
     * onPaymentSuccess, anything else PaymentErrorDialogFragment and onPaymentFail. The dialog's
     * button closes the checkout.
     */
    override fun complete(activity: Activity, resultCode: Int, intent: Intent?, response: TransactionResponsesModel?) {
        // A second end, after a failure to start or a confirmed cancel, is dropped, so the caller
        // is not told twice.
        if (resultDelivered) return
        resultDelivered = true
        hideProgress()
        val closeCheckout = object : SelectionCallback {
            override fun onConfirm() {}
            override fun onSelected() = finish()
            override fun onCancelled() {}
        }
        // Success needs all three: the success code, a response, and a status equal to SUCCESS
        // ignoring case; a 902 that carries "FAILED" still counts as a failure.
        if (resultCode == RESULT_SUCCESS && response != null && STATUS_SUCCESS.equals(response.status, true)) {
            SabPaisaGateway.callback?.onPaymentSuccess(response)
            // The callback above has already run, so skipping the dialog after state is saved
            // loses no outcome.
            if (!supportFragmentManager.isStateSaved) {
                PaymentSuccessDialogFragment.newInstance(response, closeCheckout).show(supportFragmentManager, "payment_success")
            }
        } else {
            // Without a response, the failure sent to the caller is rebuilt from the payment
            // details with status FAILED.
            SabPaisaGateway.callback?.onPaymentFail(
                response ?: transactionOf(paymentDetails, STATUS_FAILED, "Transaction failed")
            )
            if (!supportFragmentManager.isStateSaved) {
                PaymentErrorDialogFragment.newInstance(closeCheckout).show(supportFragmentManager, "payment_error")
            }
        }
    }

    /** Back from the pay modes returns to the payer's details; leaving the checkout asks first. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Once the outcome is given, or while the pay modes page is on the back stack, back works
        // normally: it pops to the details page or closes the checkout.
        if (resultDelivered || supportFragmentManager.backStackEntryCount > 0) {
            super.onBackPressed()
            return
        }
        if (supportFragmentManager.isStateSaved) return
        CancelDialogFragment.newInstance(object : SelectionCallback {
            override fun onConfirm() {
                // A confirmed cancel reports status ABORTED and closes the checkout, after which
                // complete ignores any result.
                resultDelivered = true
                SabPaisaGateway.callback?.onPaymentFail(
                    transactionOf(paymentDetails, STATUS_ABORTED, "Transaction cancelled by the user")
                )
                finish()
            }

            override fun onSelected() {}
            override fun onCancelled() {}
        }).show(supportFragmentManager, "cancel")
    }

    companion object {
        const val REQUEST_PAYMENT_MODE = 901
        const val STATUS_ABORTED = "ABORTED"

        /**
         * Rounds half up to two places and prints without an exponent, so 10.005 gives "10.01" and
         * 1E+3 gives "1000.00".
         */
        fun formatAmount(amount: BigDecimal): String = amount.setScale(2, RoundingMode.HALF_UP).toPlainString()
    }
}
