/*
 * Lets the payer pick a UPI app from a fixed grid of four tiles, then pays through a deep link
 * fetched from the gateway. onCreate reads the payment details from the arguments. onCreateView
 * builds the grid and fetches the links once into the companion. A tile tap parses the matching
 * link into a SabPaisaUpiPayment and launches it, which swaps the grid for a nine-minute
 * countdown. The app's callback or the timer then closes the host activity with a success, failure
 * or timeout result, and a return after submitting hands control to the activity's
 * proceedWithPayment.
 */
package app.creditcard

import adapters.UpiAppAdapter
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.PaymentViewModel
import app.callback.ResultCallback
import app.listener.UpiTransactionListener
import app.model.TransactionDetails
import app.model.UpiApp
import app.util.AppLogger
import com.airbnb.lottie.LottieAnimationView
import com.google.gson.Gson
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.activity.BaseActivity
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel
import com.sabpaisa.gateway.android.sdk.models.IntentUpiRequestModel
import com.sabpaisa.gateway.android.sdk.models.PayMode
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel
import com.sabpaisa.gateway.android.sdk.upipaymentmodule.SabPaisaUpiPayment

@Suppress("UNREACHABLE_CODE")
class IntentUpiFragment : Fragment()  {

    /**
     * Set only in onCreate from the "client_details" argument. buildMappings and requestIntentUpi
     * read it, and buildMappings needs its activeMapping list to be non-null.
     */
    private var paymentDetails: PaymentDetailsModel? = null
    /**
     * The tiles in display order. A tile's tag is its index here, so tag 0 is Google Pay and tag 3
     * is BHIM.
     */
    private val mappings = ArrayList<ActiveMapping>()

    private var recyclerView: RecyclerView? = null
    private var verifyButton: Button? = null
    private var timerLayout: ConstraintLayout? = null
    private var timerText: TextView? = null
    private var adapter: UpiAppAdapter? = null
    private var lottieView: LottieAnimationView? = null
    private var titleView: TextView? = null
    /**
     * A new timer is created on each launch in startTimer, and onDestroyView cancels it.
     */
    private var countDownTimer: CountDownTimer? = null
    private var selectedMapping: ActiveMapping? = null
    private var pendingReturn = false   // a UPI app was opened and its result is pending


    companion object {
        /**
         * Stores the details under "client_details", the key onCreate reads back. A null model is
         * stored as is, and buildMappings then fails when it dereferences the details.
         */
        @JvmStatic
        fun newInstance(paymentDetailsModel: PaymentDetailsModel?): IntentUpiFragment {
            val fragment = IntentUpiFragment()
            val args = Bundle()
            args.putParcelable("client_details", paymentDetailsModel)
            fragment.arguments = args
            return fragment
        }

        /**
         * Held at class level so it outlives the fragment. payWithUpiApp reads the per-app link
         * fields from it.
         */
        var upiResponse: IntentUPIResponseModel? = null
        var responseMap: HashMap<Double, IntentUPIResponseModel> = HashMap()
    }

    /**
     * Must run before setupRecycler and startTimer, since both write through these nullable view
     * fields.
     */
    private fun bindViews(view: View) {
        recyclerView = view.findViewById(R.id.recycler_view)
        verifyButton = view.findViewById(R.id.verify_and_proceed)
        timerLayout = view.findViewById(R.id.timerview)
        lottieView = view.findViewById(R.id.lottie_main)
        timerText = view.findViewById(R.id.timerupi)
        titleView = view.findViewById(R.id.wallet_page_title)
    }

    /**
     * The tile's tag must parse as an index into mappings. Any exception from payWithUpiApp ends
     * in an error alert pointing the payer to another method. That includes the exception thrown
     * when no activity can open the link.
     */
    private fun onAppClicked(view: View) {
        val id = view.tag.toString().toInt()
        try{
            payWithUpiApp(mappings[id])
        }catch (ex: Exception){
            (activity as SabPaisaActivity).showAlert("Error", "Seems like you don't have the required UPI App installed or configured properly. Try Different method.", false)
            ex.printStackTrace()
        }
    }

    /**
     * Chooses the link field and UpiApp by the paymode name, and the four names match those
     * buildMappings creates. An unknown or null mapping gives an empty link. A missing response or
     * field gives the literal text "null" through toString.
     */
    private fun payWithUpiApp(mapping: ActiveMapping?) {
        var app: UpiApp
        var payment = SabPaisaUpiPayment.Builder(requireActivity())
        val upiLink: String = when (mapping?.paymode?.paymodeName) {
            "PhonePe" -> {
                app = UpiApp.PHONE_PE
                payment = payment.setApp(app)
                upiResponse?.phonepe.toString()
            }
            "Google Pay" -> {
                app = UpiApp.GOOGLE_PAY
                payment = payment.setApp(app)
                upiResponse?.gpay.toString()
            }
            "Paytm" -> {
                app = UpiApp.PAYTM
                payment = payment.setApp(app)
                upiResponse?.paytm.toString()
            }
            "BHIM" -> {
                app = UpiApp.BHIM_UPI
                payment = payment.setApp(app)
                upiResponse?.bhim.toString()
            }
            else -> { "" }
        }
        val uri = Uri.parse(upiLink)
        val linkIntent = Intent(Intent.ACTION_VIEW, uri)
        // The link is launched only when some installed activity resolves ACTION_VIEW for it.
        // Otherwise the else branch throws, so onAppClicked shows the alert.
        val packageManager: PackageManager? = activity?.packageManager
        val resolves: ComponentName? = packageManager?.let { linkIntent.resolveActivity(it) }
        if (resolves != null) {
            // Fields are read by position, not by name, except tr, which may stand anywhere. The
            // query must hold pa, pn and mode at indices 0–2, am at 3 and tn at 8. A link with no
            // '?', fewer than nine parameters or no tr throws, which onAppClicked catches.
            val parts = upiLink.split("?")[1].split("&")
            var upi: SabPaisaUpiPayment = payment
                .setPayeeAddress(parts[0].replace("pa=", ""))
                .setPayeeName(parts[1].replace("pn=", ""))
                .setMode(parts[2].replace("mode=", ""))
                .setTransactionRef(parts.first { it.startsWith("tr=") }.replace("tr=", ""))
                .setNote(parts[8].replace("tn=",""))
                .setAmount(parts[3].replace("am=",""))
                .build()

            // Each outcome of the launched app comes back through this listener. Submission arms
            // the onResume hand-off, and a result or failure closes the host activity through
            // complete.
            upi.setTransactionListener(object : UpiTransactionListener {
                // Marks that the UPI app was reached, so onResume continues the payment once the
                // payer comes back.
                override fun onSubmitted() {
                    pendingReturn = true
                }

                override fun onTransactionResult(transactionDetails: TransactionDetails) {
                    AppLogger.logInfo("UPI TRANSACTION SUCCESS" + Gson().toJson(transactionDetails))
                    // Both outcomes are delayed 500 ms on the main looper. runOnUiThread then does
                    // nothing if the fragment no longer has an activity.
                    Handler(Looper.getMainLooper()).postDelayed({
                        finishWithResultOnUi(transactionDetails)
                    }, 500)
                }

                override fun onFailure() {
                    AppLogger.logInfo("UPI TRANSACTION FAILED")
                    Handler(Looper.getMainLooper()).postDelayed({
                        finishOnUi()
                    }, 500)
                }

                private fun finishOnUi() {
                    activity?.runOnUiThread { finishActivity() }
                }

                private fun finishWithResultOnUi(transactionDetails: TransactionDetails) {
                    activity?.runOnUiThread { finishWithResult(transactionDetails) }
                }

                // Reports failure with an empty Intent and no response model.
                private fun finishActivity() {
                    (activity as SabPaisaActivity).complete(
                        activity as SabPaisaActivity, BaseActivity.RESULT_FAILURE, Intent(),
                        null
                    )
                }

                // Fills a positional response model with only the transaction id, amount, status
                // name and reference id. Every other field is an empty string, so the count and
                // order of arguments must match the model's constructor exactly.
                private fun finishWithResult(transactionDetails: TransactionDetails) {
                    val responsesModel = TransactionResponsesModel(
                        "",
                        "",
                        "",
                        transactionDetails.getTransactionId(),
                        "",
                        "",
                        "",
                        transactionDetails.getAmount(),
                        "",
                        "",
                        "",
                        transactionDetails.getTransactionStatus().name,
                        "","","","","","","",
                        transactionDetails.getTransactionRefId(),
                        "","","","","","","","","","","",
                        "","","","","","","","","",""
                    )
                    // The same model travels both as an Intent extra and as the last argument to
                    // complete.
                    val intent = Intent()
                    intent.putExtra(BaseActivity.EXTRA_TRANSACTION_RESPONSE, responsesModel)
                    (activity as SabPaisaActivity).complete(
                        activity as SabPaisaActivity,
                        BaseActivity.RESULT_SUCCESS,
                        intent,
                        responsesModel
                    )
                }

            })
            // The countdown starts right after launch, so it runs while the payer is inside the
            // UPI app.
            upi.startPayment(false, upiLink)
            startTimer()
        } else {
            throw Exception()
        }
    }

    /**
     * The host must cast to both SabPaisaActivity and FinalCheckOutPageActivity. A null
     * requestAmount is sent as the text "null", and the last six request fields stay null.
     */
    private fun requestIntentUpi() {
        // upiResponse lives in the companion, so it is fetched once per payment (the checkout
        // drops it when a payment starts) and shared by later instances.
        // A failure leaves it null, so the next onCreateView retries. A tap before onSuccess sees
        // null links.
        if (upiResponse == null) {
            (activity as SabPaisaActivity).showProgress()
            (activity as FinalCheckOutPageActivity).getViewModel()?.submitIntentUpiRequest(
                IntentUpiRequestModel(
                    paymentDetails?.clientTxnid,
                    paymentDetails?.requestAmount.toString(),
                    paymentDetails?.payerName,
                    paymentDetails?.payerEmail,
                    paymentDetails?.payerMobNumber,
                    null, null, null, null, null, null
                ),
                object : ResultCallback<IntentUPIResponseModel> {
                    // Only stores the response and clears the progress indicator. The tiles are
                    // fixed, so nothing in the grid is redrawn.
                    override fun onSuccess(response: IntentUPIResponseModel) {
                        upiResponse = response
                        (activity as SabPaisaActivity).hideProgress()
                    }

                    // Clears progress and shows the gateway's message, or a generic one when it is
                    // null or empty. upiResponse stays null.
                    override fun onFailure(message: String?, t: Throwable?) {
                        (activity as SabPaisaActivity).hideProgress()
                        (activity as SabPaisaActivity).showAlert("Error", if (message.isNullOrEmpty()) "Something Went Wrong. Please Try Again." else message, false)
                    }
                }
            )
        }
    }

    /**
     * Always rebuilds the same four tiles with placeholder ids and the paymode names that
     * payWithUpiApp switches on. It then takes the first active mapping whose paymode id is 6. If
     * the details or their list are null, or no entry matches, this throws, and onCreateView fails
     * with it.
     */
    private fun buildMappings() {
        mappings.clear()
        mappings.add(
            ActiveMapping(
                -1,
                "",
                "",
                0,
                0,
                true,
                PayMode(0, "Google Pay", "Google Pay", false, true),
                null, false, null, null, null
            )
        )
        mappings.add(
            ActiveMapping(
                -1,
                "",
                "",
                0,
                0,
                true,
                PayMode(0, "PhonePe", "PhonePe", false, true),
                null, false, null, null, null
            )
        )
        mappings.add(
            ActiveMapping(
                -1,
                "",
                "",
                0,
                0,
                true,
                PayMode(0, "Paytm", "Paytm", false, true),
                null, false, null, null, null
            )
        )
        mappings.add(
            ActiveMapping(
                -1,
                "",
                "",
                0,
                0,
                true,
                PayMode(0, "BHIM", "BHIM", false, true),
                null, false, null, null, null
            )
        )
        val matching = ArrayList<ActiveMapping>()
        for (mapping in paymentDetails?.activeMapping!!) {
            if (mapping?.paymode?.paymodeId != null && mapping.paymode?.paymodeId == 6) {
                matching.add(mapping)
            }
        }
        selectedMapping = matching[0]
    }

    /**
     * Builds the tiles before the adapter takes the list. The grid has four columns, so the four
     * tiles fill one row.
     */
    private fun setupRecycler() {
        buildMappings()

        adapter = UpiAppAdapter(mappings) { view ->
            onAppClicked(view)
        }
        recyclerView?.layoutManager = GridLayoutManager(activity, 4)
        recyclerView?.adapter = adapter
    }

    /**
     * Swaps the app grid and title for the timer panel with a looping animation.
     */
    private fun startTimer() {
        recyclerView?.visibility = View.INVISIBLE
        titleView?.visibility = View.INVISIBLE
        timerLayout?.visibility = View.VISIBLE
        lottieView?.setAnimation("load_lottie.json")
        lottieView?.repeatCount = 10000
        lottieView?.speed = 1f
        lottieView?.playAnimation()
        val timeoutMillis = 9 * 60 * 1000
        val timeoutSeconds = 9 * 60
        // It ticks every 1000 ms for nine minutes. The label counts down from time = 540, so the
        // first tick shows "9m:00s", then "8m:59s". When the countdown ends, the activity closes
        // with result 905.
        countDownTimer = object : CountDownTimer(timeoutMillis.toLong(), 1000) {
            var time = timeoutSeconds
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                val minutes = time / 60
                val seconds = time % 60
                timerText?.text = minutes.toString() +
                        "m:" + padTwoDigits(seconds) + "s"
                // The label comes from this counter, not from millisUntilFinished, so it moves one
                // second for each tick that actually arrives.
                time--
            }

            // Unlike the listener paths, a timeout skips complete and sets the result directly on
            // the activity.
            override fun onFinish() {
                activity?.setResult(BaseActivity.RESULT_TIMEOUT)
                activity?.finish()
            }
        }
        countDownTimer?.start()
    }

    /**
     * Pads values from 0 to 9 with a leading zero, so 7 becomes "07". Values of 10 and above are
     * returned as plain text, so 10 stays "10".
     */
    fun padTwoDigits(number: Int): String {
        @SuppressLint("DefaultLocale")
        val str = if (number <= 9) String.format("0$number") else java.lang.String.valueOf(number)
        return str
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args: Bundle? = arguments
        if(args != null) {
            paymentDetails = args.getParcelable("client_details")
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Order matters here. Views are bound before the grid is built, and the link request runs
        // last, so the tiles show while the links load.
        val view: View = inflater.inflate(R.layout.fragment_intent_upi, container, false)
        bindViews(view)
        setupRecycler()
        requestIntentUpi()

        return view
    }

    /**
     * The flag is cleared before proceeding, so a later resume does not call proceedWithPayment
     * again.
     */
    override fun onResume() {
        super.onResume()
        if (pendingReturn) {
            pendingReturn = false
            (activity as SabPaisaActivity).proceedWithPayment(paymentDetails,(activity as SabPaisaActivity))
        }
    }

    /**
     * Cancelling here keeps onFinish from finishing the activity after the view is gone. A UPI
     * callback that was already posted can still run.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        countDownTimer?.cancel()
    }

}
