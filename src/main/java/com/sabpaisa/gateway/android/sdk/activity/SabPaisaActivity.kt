package com.sabpaisa.gateway.android.sdk.activity

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import app.api.UpiPaymentViewModel
import app.callback.CardInfoCallback
import app.callback.ResultCallback
import app.creditcard.IntentUpiFragment
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import com.sabpaisa.gateway.android.sdk.models.PaymentStatusModel
import com.sabpaisa.gateway.android.sdk.models.PaymentStatusResponseModel
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel
import dialog.CardTypeDialogFragment
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * A checkout screen: its UpiPaymentViewModel, the status enquiry after a UPI app, and the dialogs the
 * pay-mode fragments ask for.
 */
open class SabPaisaActivity : BaseActivity() {

    /**
     * ViewModelProvider(this) scopes the view model to this activity, so every call returns the
     * same instance while the activity lives.
     */
    fun getPaymentViewModel(): UpiPaymentViewModel =
        ViewModelProvider(this).get(UpiPaymentViewModel::class.java)

    /**
     * After a UPI app returns: the status enquiry decides how the payment of [paymentDetails] ends,
     * on [activity].
     */
    fun proceedWithPayment(paymentDetails: PaymentDetailsModel?, activity: SabPaisaActivity) {
        // The progress shown here is hidden by both callbacks, so each path out of the enquiry
        // must keep its hideProgress.
        showProgress()
        getPaymentViewModel().fetchPaymentStatus(
            PaymentStatusModel(paymentDetails?.clientCode, paymentDetails?.clientTxnid),
            object : ResultCallback<PaymentStatusResponseModel> {
                override fun onSuccess(response: PaymentStatusResponseModel) {
                    hideProgress()
                    val result = transactionOf(response)
                    // The status is compared ignoring case; any other status, including null, ends
                    // the payment as RESULT_FAILURE.
                    val code = if (STATUS_SUCCESS.equals(result.status, true)) RESULT_SUCCESS else RESULT_FAILURE
                    activity.complete(activity, code, Intent().putExtra(EXTRA_TRANSACTION_RESPONSE, result), result)
                }

                override fun onFailure(message: String?, error: Throwable?) {
                    hideProgress()
                    // A failed enquiry has no transaction to report, so the failure path gets null
                    // for it.
                    activity.handlePaymentFailure(activity, paymentDetails, null)
                }
            })
    }

    fun handleError(activity: Activity, throwable: Throwable) {
        // An IOException (no network, timeout) gets the connectivity message; any other error
        // shows its own message, or the generic one when it has none.
        val message = if (throwable is IOException) "Please check your internet connection and try again."
        else throwable.message ?: "Something went wrong. Please try again."
        showAlert("Error", message, true)
    }

    fun showCvvInfo() {
        showAlert("CVV", "The CVV is the 3-digit number printed on the back of your card.", false)
    }

    /** Asks the user for the card's type and brand when the BIN lookup does not know the card. */
    fun verifyCardBin(cardNumber: String, callback: CardInfoCallback) {
        // Showing a dialog after the state is saved throws; the request is dropped instead, and
        // the callback is then never called.
        if (supportFragmentManager.isStateSaved) return
        CardTypeDialogFragment.newInstance(cardNumber, callback).show(supportFragmentManager, "card_type")
    }

    /**
     * A payment has ended (or the next one starts): the UPI app links fetched for it (they carry its
     * transaction) are dropped.
     * Touches only shared state, so it works on any instance.
     */
    fun onPaymentCompleted() {
        IntentUpiFragment.responseMap.clear()
        IntentUpiFragment.upiResponse = null
    }

    /** The device field of the payment requests. */
    class DeviceInfo(val deviceId: String)

    companion object {
        /**
         * Lazy, so the address is read once per process, on first use; later network changes are
         * not seen.
         */
        val deviceInfo: DeviceInfo by lazy { DeviceInfo(localAddress()) }

        /** The first IPv4 address of the device that is not the loopback. */
        private fun localAddress(): String {
            val address = try {
                NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                    .flatMap { it.inetAddresses.toList() }
                    .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
            } catch (exception: IOException) {
                // getNetworkInterfaces throws SocketException, an IOException, when the interfaces
                // cannot be read.
                null
            }
            return address ?: "127.0.0.1"
        }

        /**
         * Copies field for field; udf1 to udf20 stay null.
         */
        fun transactionOf(status: PaymentStatusResponseModel) = TransactionResponsesModel(
            payerName = status.payerName,
            payerEmail = status.payerEmail,
            payerMobile = status.payerMobile,
            clientTxnId = status.clientTxnId,
            payerAddress = status.payerAddress,
            paymentMode = status.paymentMode,
            bankName = status.bankName,
            amount = status.amount,
            paidAmount = status.paidAmount,
            amountType = status.amountType,
            clientCode = status.clientCode,
            status = status.status,
            statusCode = status.statusCode,
            challanNumber = status.challanNumber,
            sabpaisaMessage = status.sabpaisaMessage,
            bankMessage = status.bankMessage,
            bankErrorCode = status.bankErrorCode,
            sabpaisaErrorCode = status.sabpaisaErrorCode,
            bankTxnId = status.bankTxnId,
            sabpaisaTxnId = status.sabpaisaTxnId,
            transDate = status.transDate
        )
    }
}
