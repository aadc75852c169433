/*
 * Collects a UPI id, checks its shape as the user types, and turns the Proceed button on only
 * after a delayed check or, when the payment details ask for it, a remote VPA validation. A
 * well-formed edit builds a pending request through the host activity's view model and schedules
 * timeoutTask on a main-thread handler; that task either validates the id quietly or enables
 * Proceed. Pressing Proceed builds a fresh request, shows progress, and then either validates
 * before submitting or submits at once through submitCardPayment. The host activity is cast to
 * both FinalCheckOutPageActivity and SabPaisaActivity, and the payment details reach the fragment
 * through the newInstance arguments that onCreate reads.
 */
package app.creditcard

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.callback.ResultCallback
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.CreditCardRequest
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse
import com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdRequestBody
import com.sabpaisa.gateway.android.sdk.models.VpaValidationUPiIdResponseBody

class UpiFragment : Fragment() {

    companion object {

        /**
         * Creates the fragment with the provided payment details as arguments.
         *
         * @param clientDetails PaymentDetailsModel containing the client's payment details.
         * @return UpiFragment instance.
         */
        @JvmStatic
        fun newInstance(clientDetails: PaymentDetailsModel?) =
            UpiFragment().apply {
                // The details go in the arguments bundle under "client_details", the same key
                // onCreate reads them back from.
                arguments = Bundle().apply {
                    putParcelable("client_details", clientDetails)
                }
            }

        /**
         * The response is kept in a companion field, so it is shared by every UpiFragment instance
         * rather than held by one.
         */
        fun setIntentResponse(response: IntentUPIResponseModel?) {
            upiResponse = response
        }

        /** Disables the "Proceed" button to prevent user interaction. */
        private fun disableProceed(fragment: UpiFragment) {
            // Disabling also dims the button to half opacity and fills the label's format slot
            // with an empty string, so no amount is shown.
            fragment.proceedButton?.apply {
                isEnabled = false
                alpha = 0.5f
                text = String.format(fragment.getString(R.string.proceed), "")
            }
        }

        /** Enables the "Proceed" button for user interaction. */
        private fun enableProceed(fragment: UpiFragment) {
            fragment.proceedButton?.apply {
                isEnabled = true
                alpha = 1f
                val baseText = fragment.getString(R.string.proceed)
                // The amount comes from the checkout activity's amount view; if that view shows
                // 250, "(₹250)" is passed as the format argument of the proceed label.
                val amountText = (fragment.activity as FinalCheckOutPageActivity).getAmountView()?.text
                text = String.format(baseText, "(₹${amountText})")
            }
        }

        /** Clears the text in the UPI ID input field. */
        private fun clearVpaInput(fragment: UpiFragment, view: View?) {
            fragment.vpaInput?.apply { setText("") }
        }

        /** Handles the cancel button click event. */
        private fun onBackClicked(fragment: UpiFragment, view: View?) {
            val activity = fragment.activity as FinalCheckOutPageActivity
            activity.onBackPressed()
        }

        /**
         * Handles the proceed button click event.
         * Initiates the UPI payment process.
         */
        private fun onProceedClicked(
            fragment: UpiFragment, clientDetails: PaymentDetailsModel?, view: View?
        ) {
            val checkoutActivity = fragment.activity as FinalCheckOutPageActivity
            // The request is built from the client details and the UPI mapping chosen in
            // setupPayment; if the view model is missing or returns null, nothing happens and no
            // progress is shown.
            val request = checkoutActivity.getViewModel()
                ?.buildCreditCardRequest(clientDetails!!, fragment.upiMapping)
            if (request != null) {
                // udf1 carries the typed UPI id, which validateVpa later sends for validation.
                request.udf1 = fragment.vpaInput?.text.toString()

                // Validate or proceed with VPA payment
                val sabActivity = fragment.activity as SabPaisaActivity
                sabActivity.showProgress()
                // validateVpa is called with callMain left at true, so the payment is submitted
                // after the validation call returns, whether it succeeds or fails.
                if (clientDetails?.isVpaVerify == true) fragment.validateVpa(request)
                else fragment.submitCardPayment(request)
            }
        }

        /** Stores the IntentUPIResponseModel. */
        private var upiResponse: IntentUPIResponseModel? = null
    }

    /**
     * Must run before setupPayment, which attaches click listeners to the buttons looked up here.
     */
    private fun bindViews(view: View) {
        proceedButton = view.findViewById(R.id.verify_and_proceed)
        vpaInput = view.findViewById(R.id.vpa_address)
        crossIcon = view.findViewById(R.id.cross_click)
        upiHintText = view.findViewById(R.id.upi_hint_text)
        verifiedText = view.findViewById(R.id.upi_verified_text)
        verifiedIcon = view.findViewById(R.id.upi_verified_icon)
        cancelButton = view.findViewById(R.id.cancel)

        crossIcon?.setOnClickListener { clearVpaInput(this, it) }

        vpaInput?.apply {
            // A single tap scrolls the checkout scroll view to 500 pixels below the input's y
            // position.
            setOnSingleTapListener {
                val activity = this@UpiFragment.activity as FinalCheckOutPageActivity
                activity.getScrollView()?.apply {
                    smoothScrollTo(
                        0, (activity.getScrollView()?.findViewById<EditText>(R.id.vpa_address)?.y!! + 500).toInt()
                    )
                }
            }

            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int, after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // The id counts as well formed only with exactly one "@" and at least two
                    // characters on each side: "ab@cd" passes, "a@bank" fails on its one-character
                    // left part, and "ab@c@d" fails because it splits into three parts.
                    val isValidUpi = s != null &&
                            s.contains("@") &&
                            s.split("@").size == 2 &&
                            s.split("@")[0].length > 1 &&
                            s.split("@")[1].length > 1

                    if (isValidUpi) {
                        // Proceed is switched off first, so it stays off until the delayed task
                        // enables it or a validation succeeds.
                        disableProceed(this@UpiFragment)
                        verifiedText?.visibility = View.INVISIBLE
                        verifiedIcon?.visibility = View.INVISIBLE
                        upiHintText?.visibility = View.VISIBLE

                        val checkoutActivity = activity as FinalCheckOutPageActivity
                        // The request depends on paymentDetails from the arguments and on the
                        // mapping picked in setupPayment.
                        pendingRequest =
                            checkoutActivity.getViewModel()
                                ?.buildCreditCardRequest(
                                    paymentDetails!!,
                                    upiMapping
                                )
                        if (pendingRequest != null) {
                            pendingRequest?.udf1 = vpaInput?.text.toString()

                            lastEditTime = System.currentTimeMillis()
                            // Every valid edit posts another task; an invalid edit or the view's end
                            // removes them all. The time check in timeoutTask lets only tasks that
                            // run at least 500 ms after the latest edit act.
                            this@UpiFragment.handler.postDelayed(timeoutTask, delayMillis)
                        }
                    } else {
                        // Removing every queued task means an id that is no longer well formed can
                        // neither be validated nor turn Proceed on.
                        this@UpiFragment.handler.removeCallbacks(timeoutTask)
                        verifiedIcon?.visibility = View.INVISIBLE
                        verifiedText?.visibility = View.INVISIBLE
                        upiHintText?.visibility = View.VISIBLE
                        disableProceed(this@UpiFragment)
                    }
                }
            })
        }
    }

    // Request built from the latest well-formed UPI id
    var pendingRequest: CreditCardRequest? = null

    // Handler and delay for non-blocking checks
    var handler = Handler(Looper.getMainLooper())

    /**
     * Time of the latest well-formed edit, read by timeoutTask to decide whether it is the newest
     * task.
     */
    var lastEditTime = 0L
    /**
     * Used both as the post delay and in timeoutTask's freshness check.
     */
    var delayMillis = 1000L // 1 seconds

    private val timeoutTask = Runnable {
        // With a 1000 ms delay, take an edit at t=0 and another at t=600: the first task runs at
        // about 1000, which is not past 600+1000-500=1100, so it does nothing; the second runs at
        // about 1600 and acts.
        if (System.currentTimeMillis() > lastEditTime + delayMillis - 500) {
            pendingRequest?.let { request ->
                if (paymentDetails?.isVpaVerify == true) {
                    // callMain is false here, so validation only updates the verified badge and
                    // the Proceed button and never submits.
                    validateVpa(request, false)
                } else {
                    enableProceed(this)
                }
            }
        }
    }

    private var validationKey: String? = null

    /**
     * Validates the VPA of the request; when [callMain] is set, the payment is submitted afterwards.
     */
    private fun validateVpa(request: CreditCardRequest, callMain: Boolean = true) {
        // One callback serves both callers; callMain decides whether the result goes to the UI or
        // leads to a submission.
        val validationCallback = object : ResultCallback<VpaValidationUPiIdResponseBody> {
            override fun onSuccess(result: VpaValidationUPiIdResponseBody) {
                // When called from Proceed, a successful call submits the payment without looking
                // at result.valid.
                if (callMain) {
                    submitCardPayment(request)
                    return
                } else if (result.valid) {
                    verifiedText?.visibility = View.VISIBLE
                    verifiedIcon?.visibility = View.VISIBLE
                    upiHintText?.visibility = View.INVISIBLE
                    enableProceed(this@UpiFragment)
                } else {
                    verifiedText?.visibility = View.INVISIBLE
                    verifiedIcon?.visibility = View.INVISIBLE
                    upiHintText?.visibility = View.VISIBLE
                    disableProceed(this@UpiFragment)
                }
            }

            override fun onFailure(message: String?, t: Throwable?) {
                // A failed call enables Proceed in both modes; only the Proceed path then goes on
                // to submit.
                enableProceed(this@UpiFragment)
                if (!callMain) return
                submitCardPayment(request)
            }
        }

        val checkoutActivity = activity as FinalCheckOutPageActivity
        // The request body carries the typed id from udf1 and the UPI mapping's param9, each as
        // text.
        checkoutActivity.getViewModel()?.validateVpaId(
            validationKey,
            VpaValidationUPiIdRequestBody(
                request.udf1.toString(),
                upiMapping?.param9.toString()
            ),
            validationCallback
        )
    }

    /**
     * Set in setupPayment and used for building requests, for validation and for opening the bank
     * page.
     */
    private var upiMapping: ActiveMapping? = null
    private var paymentDetails: PaymentDetailsModel? = null
    private var vpaInput: EditText? = null
    private var upiHintText: TextView? = null
    private var verifiedText: TextView? = null
    private var verifiedIcon: ImageView? = null
    private var crossIcon: ImageView? = null

    private var proceedButton: Button? = null
    private var cancelButton: Button? = null

    /**
     * Sets up the buttons and picks the UPI mapping from the provided payment details.
     */
    private fun setupPayment(clientDetails: PaymentDetailsModel?) {
        cancelButton?.setOnClickListener { onBackClicked(this, it) }

        // The first mapping whose paymode id is 6 is kept; if none matches, upiMapping stays null.
        for (mapping in clientDetails?.activeMapping!!) {
            // paymode id 6 is the UPI id mapping
            if (mapping?.paymode?.paymodeId == 6) {
                upiMapping = mapping
                break
            }
        }

        proceedButton?.setOnClickListener { onProceedClicked(this, clientDetails, it) }
        // Proceed starts disabled until a well-formed id goes through the delayed check.
        disableProceed(this)
    }

    /**
     * Submits the payment request and opens the bank page when a bank URL is returned.
     */
    fun submitCardPayment(creditCardRequest: CreditCardRequest) {
        val checkoutActivity = activity as FinalCheckOutPageActivity
        // Sends the transaction through the view model; the callback decides between opening the
        // bank page and reporting an error.
        checkoutActivity.getViewModel()?.submitUpiTransaction(creditCardRequest, object: ResultCallback<CreditCardResponse> {
            override fun onSuccess(result: CreditCardResponse) {
                val sabActivity = activity as SabPaisaActivity
                // Hides the progress that onProceedClicked showed, then opens the bank page only
                // when a non-empty bank URL came back, passing the UPI mapping and its paymode id.
                sabActivity.hideProgress()
                if (!result.bankUrl.isNullOrEmpty()) {
                    (activity as FinalCheckOutPageActivity)
                        .openBankPage(result.bankUrl, upiMapping?.paymode?.paymodeId!!, upiMapping)
                }
            }

            override fun onFailure(message: String?, t: Throwable?) {
                // A non-empty message is shown in an "Error" alert; otherwise the failure goes to
                // handlePaymentFailure together with the payment details.
                if (message != null && message.isNotEmpty())
                    (activity as SabPaisaActivity).showAlert("Error", message, false)
                else  (activity as? SabPaisaActivity)?.handlePaymentFailure(activity!!, paymentDetails, null)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading the details here ensures they are set before onCreateView passes them to
        // setupPayment.
        arguments?.let {
            paymentDetails = it.getParcelable("client_details")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_upi, container, false)
        bindViews(view)
        setupPayment(paymentDetails)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Queued check tasks are dropped so none runs after the view and its widgets are gone.
        handler.removeCallbacks(timeoutTask)
    }
}
