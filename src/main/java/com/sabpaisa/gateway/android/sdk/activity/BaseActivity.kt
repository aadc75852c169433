package com.sabpaisa.gateway.android.sdk.activity

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import app.callback.SelectionCallback
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel
import dialog.InfoDialogFragment

/**
 * What every gateway screen offers its fragments: the progress overlay, alerts, the keyboard, and
 * the end of a payment.
 */
open class BaseActivity : AppCompatActivity() {

    private var progressDialog: Dialog? = null

    fun showProgress() {
        // No dialog is shown once the activity is finishing.
        if (isFinishing) return
        // One overlay is created on first use and then reused, so repeated calls never stack
        // dialogs.
        val dialog = progressDialog ?: Dialog(this).also {
            it.requestWindowFeature(Window.FEATURE_NO_TITLE)
            it.setContentView(ProgressBar(this))
            // Back and outside touches cannot dismiss the overlay; only hideProgress does.
            it.setCancelable(false)
            it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            progressDialog = it
        }
        dialog.show()
    }

    fun hideProgress() {
        if (progressDialog?.isShowing == true) progressDialog?.dismiss()
    }

    fun showAlert(title: String, message: String, isError: Boolean) {
        showInfo(title, message, isError) {}
    }

    /** Shows the information dialog; its OK runs [onOk]. */
    internal fun showInfo(title: String, message: String, isError: Boolean, onOk: () -> Unit) {
        // After the state is saved, showing a DialogFragment throws IllegalStateException, so the
        // alert is dropped instead.
        if (supportFragmentManager.isStateSaved) return
        InfoDialogFragment.newInstance(object : SelectionCallback {
            override fun onConfirm() {}
            // Only the OK button runs onOk; confirm and cancel do nothing.
            override fun onSelected() = onOk()
            override fun onCancelled() {}
        }, title, message, isError).show(supportFragmentManager, "info")
    }

    fun closeSoftInputKeyboard(view: View?) {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Falls back to the focused view when none is passed.
        inputManager.hideSoftInputFromWindow((view ?: currentFocus)?.windowToken, 0)
    }

    /**
     * The payment failed and no answer tells more: it ends as failed, with the given response or
     * one made from the payment details.
     */
    fun handlePaymentFailure(
        activity: Activity,
        paymentDetails: PaymentDetailsModel?,
        response: TransactionResponsesModel?
    ) {
        // The result code here is always 903, even when the given response reports another status.
        val failed = response ?: transactionOf(paymentDetails, STATUS_FAILED, "Transaction failed")
        val intent = Intent().putExtra(EXTRA_TRANSACTION_RESPONSE, failed)
        complete(activity, RESULT_FAILURE, intent, failed)
    }

    /**
     * Ends the payment on [activity] with a result code (902 success, 903 failure, 905 timeout).
     * A pay-mode screen hands the result back to the checkout, which shows it.
     */
    open fun complete(
        activity: Activity,
        resultCode: Int,
        intent: Intent?,
        response: TransactionResponsesModel?
    ) {
        // The result is set before finish so the checkout's onActivityResult receives the code and
        // intent.
        activity.setResult(resultCode, intent)
        activity.finish()
    }

    override fun onDestroy() {
        // The overlay is dismissed before the window goes, so it does not outlive the activity.
        hideProgress()
        super.onDestroy()
    }

    companion object {
        /**
         * These are custom codes, apart from RESULT_OK (-1) and RESULT_CANCELED (0). The checkout
         * ignores any other code.
         */
        const val RESULT_SUCCESS = 902
        const val RESULT_FAILURE = 903
        const val RESULT_TIMEOUT = 905
        const val EXTRA_TRANSACTION_RESPONSE = "TransactionResponsesModel"
        const val STATUS_SUCCESS = "SUCCESS"
        const val STATUS_FAILED = "FAILED"

        /** A result made from the payment details, for an end the server did not answer. */
        fun transactionOf(details: PaymentDetailsModel?, status: String, message: String) =
            TransactionResponsesModel(
                payerName = details?.payerName,
                payerEmail = details?.payerEmail,
                payerMobile = details?.payerMobNumber,
                clientTxnId = details?.clientTxnid,
                amount = details?.requestAmount?.toString(),
                clientCode = details?.clientCode,
                status = status,
                sabpaisaMessage = message
            )
    }
}
