/*
 * Builds the checkout screen's list of payment modes from a PaymentDetailsModel passed in as a
 * parcelable argument, and runs an inline section for paying through UPI apps. onCreate reads the
 * model, and onCreateView inflates the layout and calls setupPaymentModes. That method fills in
 * the payer details and the donation list, then sets up the UPI-apps summary row and one row for
 * each other mode group; a tap on one of those rows ends in selectMapping and the activity's
 * openPaymentMode. Expanding the UPI row either reuses links cached in
 * IntentUpiFragment.responseMap, keyed by request amount plus donation amount, or fetches them
 * through startUpiTransaction. Picking an app goes through launchUpiApp, and a submission from an
 * app without PayJoin is finished in onResume. The host activity is cast with `as` to both
 * CheckoutPaymentInformationActivity and SabPaisaActivity, so it must be both.
 */
package app.paymentmodes

import adapters.DonationAdapter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.ResultCallback
import app.creditcard.IntentUpiFragment
import app.listener.UpiTransactionListener
import app.model.TransactionDetails
import app.model.UpiApp
import app.util.AppLogger
import app.util.BankLogoLoader
import app.util.bindClick
import com.google.gson.Gson
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.activity.CheckoutPaymentInformationActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.FeeList
import com.sabpaisa.gateway.android.sdk.models.IntentUPIResponseModel
import com.sabpaisa.gateway.android.sdk.models.IntentUpiRequestModel
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import com.sabpaisa.gateway.android.sdk.upipaymentmodule.SabPaisaUpiPayment
import java.math.BigDecimal

class PaymentModesFragment : Fragment() {

    /**
     * Read once in onCreate and then changed in place by donation taps (donationAmount,
     * donationSelectedIndex). Every later sum of request amount plus donation amount therefore
     * uses the current donation total.
     */
    private var paymentDetails: PaymentDetailsModel? = null
    /**
     * The first active mapping whose paymodeId is 15, found in setupPaymentModes. While it is
     * null, setupUpiOptions hides the whole UPI block and its titles.
     */
    private var selectedMapping: ActiveMapping? = null
    /**
     * The donation views are looked up in setupPaymentModes. The adapter exists only when the
     * donation flag is set and the list is non-empty.
     */
    private var donationText: TextView? = null
    private var donationToggleButton: Button? = null
    private var donationRecyclerView: RecyclerView? = null
    private var donationAdapter: DonationAdapter? = null
    /**
     * True when the UPI mapping's feeForward text equals "Yes", ignoring case. It decides whether
     * showFeeBreakdown reveals the fee rows, and whether the UPI row is turned non-clickable on
     * setup.
     */
    private var feeForward = false
    /**
     * Set to true when toggleUpiSection expands the app list and set to false by hideUpiSection.
     * The donation click handler reads it to choose which mapping to pass to updateUpiSection.
     */
    private var upiExpanded = false
    /**
     * Set when a UPI app without PayJoin reports submission; consumed by onResume.
     */
    private var resumePending = false

    /**
     * Looks the mapping up only to check that it exists and to log its paymode name; the mode
     * opened is the paymentMode group code, not the mapping's own paymodeId. For example, the card
     * row passes code 2 even when the mapping it found has paymodeId 1, 12 or 14, and the cash row
     * passes 4 for ids 4, 13 and 5.
     */
    private fun selectMapping(index: Int, paymentMode: Int) {
        val details = paymentDetails
        val activeMapping = details?.activeMapping
        val mapping = activeMapping?.get(index)
        if (mapping != null) {
            val paymode = mapping.paymode
            AppLogger.logInfo(paymode?.paymodeName.toString())
            // Nothing opens when no mapping exists at that index.
            launchPaymentMode(paymentMode)
        }
    }

    /**
     * Hands the group code to the host activity, which decides which payment screen to open.
     */
    private fun launchPaymentMode(paymentMode: Int) {
        (activity as CheckoutPaymentInformationActivity).let {  paymentGateway->
            if (paymentMode == 2 && paymentMode != 2) {
                (activity as SabPaisaActivity).hideProgress()
            }
            paymentGateway.openPaymentMode(paymentMode)
        }
    }

    /**
     * Collapses the app list, hides the fee rows and tells the activity to refresh the UPI section
     * with a null mapping. It is used on an explicit collapse, on every donation change, and when
     * setupUpiOptions finds no app link to show.
     */
    private fun hideUpiSection(view: View) {
        // upi wrapping layout
        upiExpanded = false
        view.findViewById<LinearLayoutCompat>(R.id.all_upi_view).apply {
            visibility = View.GONE
        }
        view.findViewById<View>(R.id.upi_dotted_view).apply {
            visibility = View.GONE
        }

        // The bill rows are hidden on every collapse; showFeeBreakdown shows them again only when
        // feeForward is true.
        hideBillDetails(view)
        (activity as CheckoutPaymentInformationActivity).updateUpiSection(paymentDetails, null, view)
    }

    /**
     * Shows the loader, computes the fee-inclusive price from the matching slab and requests the
     * app intents. The success path caches the response and opens the section. Without a matching
     * slab the fee-unavailable alert shows instead.
     */
    private fun startUpiTransaction(details: PaymentDetailsModel?, view: View) {
        (activity as SabPaisaActivity).showProgress()

        // Stays null only on the early-return path below, so by the time the request is built it
        // holds the value from calculateFee.
        var intentUPIPrice: BigDecimal?=null
        var foundMapping : ActiveMapping?=null
        // first mapping with the intent UPI paymode
        for (i in details?.activeMapping!!){
            // Uses the same paymodeId 15 rule as setupPaymentModes, and break keeps the first
            // match. If details has no such mapping, or that mapping has no fee list, the `!!` on
            // feeList throws.
            if (i.paymode?.paymodeId == 15) {
                foundMapping = i
                break
            }
        }

        val feeList = foundMapping?.feeList
        var localFeeList : FeeList?=null
        // Slab bounds are inclusive on both ends and the loop does not stop early, so with
        // overlapping slabs the last match wins. For example, with slabs 0–1000 and 1000–5000, a
        // request amount of 1000 matches both and the 1000–5000 slab is kept.
        feeList!!.forEach {
            if (details.requestAmount!!>=it.slabFloor!!
                && details.requestAmount!!<=it.slabCeiling!!){
                localFeeList = it
            }
        }
        // The price sent to the server comes from calculateFee and uses the matched slab, the
        // details and the mapping together.
        if (localFeeList!=null){
            intentUPIPrice = BankLogoLoader.calculateFee(localFeeList!!,details,foundMapping!!)
        } else {
            (activity as SabPaisaActivity).hideProgress()
            (activity as CheckoutPaymentInformationActivity).showFeeUnavailable(activity as CheckoutPaymentInformationActivity)
            return
        }

        // Logs the computed price, which is sent as text through BigDecimal.toString in the
        // request below.
        AppLogger.logDebug("Amount = $intentUPIPrice", true)

        (activity as SabPaisaActivity).getPaymentViewModel()
            ?.payWithIntentUpi(IntentUpiRequestModel(
                details.clientTxnid,
                intentUPIPrice.toString(),
                details.payerName,
                details.payerEmail,
                details.payerMobNumber,
                null,
                null,
                null,
                null,
                null,
                null,
                donationAmount = details.donationAmount
            ), object : ResultCallback<IntentUPIResponseModel?> {

                override fun onSuccess(result: IntentUPIResponseModel?) {
                    // A null result is a failure (no links came back): the section stays collapsed.
                    if (result == null) { (activity as? SabPaisaActivity)?.hideProgress(); return }
                    // The handler posts to the main looper so the loader and views are touched on
                    // the UI thread. The block runs 1000 ms later, and the activity casts inside
                    // it run at that time, not when the response arrives: a fragment that has
                    // left its activity by then does nothing.
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        if (!isAdded) return@postDelayed
                        (activity as SabPaisaActivity).hideProgress()
                        // Caches the response under request amount plus donation amount; for
                        // example, 500 plus a donation of 50 is stored under 550. When responseMap
                        // is null the put is skipped.
                        IntentUpiFragment.responseMap?.put(
                            (details.requestAmount!! + details.donationAmount!!), result
                        )
                        // Reads back the same key, so upiResponse becomes this result when the map
                        // exists and becomes null when it doesn't. In the null case
                        // setupUpiOptions finds no links and collapses the section again.
                        IntentUpiFragment.upiResponse = IntentUpiFragment.responseMap?.get(
                            details.requestAmount!! + details.donationAmount!!
                        )
                        // Runs only after the loader is hidden, so the app rows appear with the
                        // fresh links.
                        showUpiSection(view)
                    }, 1000)
                }

                // Only the loader is hidden. all_upi_view stays GONE, so the next tap on the UPI
                // row goes through toggleUpiSection's expand branch again and repeats the request.
                override fun onFailure(message: String?, throwable: Throwable?) {
                    (activity as? SabPaisaActivity)?.hideProgress()
                }

            }, details, foundMapping)
    }

    /**
     * For each of the five links in IntentUpiFragment.upiResponse, shows that app's row, binds it
     * to launchUpiApp and loads its logo; a missing link hides the row. flag records whether any
     * row was shown, and when none was, the section is collapsed. It runs on first setup with
     * whatever is cached at that moment and again from showUpiSection.
     */
    private fun setupUpiOptions(view: View) {
        if (selectedMapping != null) {
            // Becomes true as soon as any app link is present.
            var flag = false
            if (IntentUpiFragment.upiResponse?.gpay != null) {
                view.findViewById<View>(R.id.google_pay_view).apply {
                    flag = true
                    // This name must match a branch in launchUpiApp's `when`; any other text falls
                    // through to the PayJoin path with an empty link.
                    bindClick {
                        launchUpiApp("Google Pay")
                    }
                }
                view.findViewById<LinearLayoutCompat>(R.id.google_pay_view).apply {
                    flag = true
                    visibility = View.VISIBLE
                }
                // The logo loads only while the fragment has a context. The inner lambda parameter
                // shadows the view argument and refers to the icon.
                context?.let {
                    view.findViewById<ImageView>(R.id.gpay_icon).let {  view->
                        BankLogoLoader.loadLogo(it,view,"googlepay")
                    }
                }
            } else {
                view.findViewById<LinearLayoutCompat>(R.id.google_pay_view).apply {
                    visibility = View.GONE
                }
            }


            // PhonePe follows the same pattern as Google Pay, keyed on the phonepe link.
            if (IntentUpiFragment.upiResponse?.phonepe != null) {
                view.findViewById<View>(R.id.phonepe_view).apply {
                    flag = true
                    bindClick {
                        launchUpiApp("PhonePe")
                    }
                }
                view.findViewById<LinearLayoutCompat>(R.id.phonepe_view).apply {
                    visibility = View.VISIBLE
                }
                context?.let {
                    view.findViewById<ImageView>(R.id.phonepe_icon).let {  view->
                        BankLogoLoader.loadLogo(it,view,"phonepe")
                    }
                }
            } else {
                view.findViewById<LinearLayoutCompat>(R.id.phonepe_view).apply {
                    visibility = View.GONE
                }
            }


            // Paytm follows the same pattern, keyed on the paytm link; in launchUpiApp it uses the
            // PayJoin path.
            if (IntentUpiFragment.upiResponse?.paytm != null) {
                view.findViewById<View>(R.id.paytm).apply {
                    flag = true
                    bindClick {
                        launchUpiApp("Paytm")
                    }
                }
                view.findViewById<LinearLayoutCompat>(R.id.paytm).apply {
                    visibility = View.VISIBLE
                }
                context?.let {
                    view.findViewById<ImageView>(R.id.paytm_icon).let {  view->
                        BankLogoLoader.loadLogo(it,view,"paytm")
                    }
                }
            } else {
                view.findViewById<LinearLayoutCompat>(R.id.paytm).apply {
                    visibility = View.GONE
                }
            }


            // BHIM follows the same pattern, keyed on the bhim link; in launchUpiApp it also uses
            // the PayJoin path.
            if (IntentUpiFragment.upiResponse?.bhim != null) {
                view.findViewById<View>(R.id.bhim).apply {
                    flag = true
                    bindClick {
                        launchUpiApp("BHIM")
                    }
                }
                view.findViewById<LinearLayoutCompat>(R.id.bhim).apply {
                    visibility = View.VISIBLE
                }
                context?.let {
                    view.findViewById<ImageView>(R.id.bhim_icon).let {  view->
                        BankLogoLoader.loadLogo(it,view,"bhim")
                    }
                }
            } else {
                view.findViewById<LinearLayoutCompat>(R.id.bhim).apply {
                    visibility = View.GONE
                }
            }


            // The default link launches with UpiApp.ALL in launchUpiApp rather than with a
            // specific app.
            val defaultUpi = IntentUpiFragment.upiResponse?.default
            if (defaultUpi == null) {
                view.findViewById<LinearLayoutCompat>(R.id.default_upi).apply {
                    visibility = View.GONE
                }
            } else {
                flag = true
                view.findViewById<View>(R.id.default_upi).apply {
                    bindClick {
                        launchUpiApp("Default")
                    }
                }
                view.findViewById<LinearLayoutCompat>(R.id.default_upi).apply {
                    visibility = View.VISIBLE
                }
                context?.let {
                    view.findViewById<ImageView>(R.id.default_icon).let {  view->
                        BankLogoLoader.loadLogo(it,view,"default")
                    }
                }
            }
            // No link of any kind came back, so the expanded section has nothing to offer and is
            // collapsed.
            if (!flag) {
                hideUpiSection(view)
            }

        } else {
            // With no paymodeId 15 mapping, the UPI block and both of its headings are hidden.
            view.findViewById<TextView>(R.id.select_payment_method_description).apply {
                visibility = View.GONE
            }

            view.findViewById<LinearLayoutCompat>(R.id.credit_upi_wrapping_layout).apply {
                visibility = View.GONE
            }

            view.findViewById<TextView>(R.id.preffered_payment_title).apply {
                visibility = View.GONE
            }
        }
    }

    /**
     * Builds a SabPaisaUpiPayment for the chosen app from the link stored in upiResponse and
     * starts it. isPayJoin is false for Google Pay, PhonePe and Default, and true for Paytm, BHIM
     * and any unmatched name. Any exception thrown here, including a link that fails to parse,
     * shows the "required UPI App" alert.
     */
    private fun launchUpiApp(upiAppName: String?) {
        try {
            val sabPaisaUpiPayment: SabPaisaUpiPayment
            var sabPaisaUpiPaymentBuilder = SabPaisaUpiPayment.Builder(requireActivity())
            // Stays empty for an unmatched name; the split then yields a single part, subString[1]
            // throws, and control lands in the catch.
            var intentUrl = ""
            var isPayJoin = true
            when (upiAppName) {
                "Google Pay" -> {
                    // A null link becomes the text "null" through Kotlin's nullable toString,
                    // which also has no "?" part and so fails in the parse below.
                    intentUrl = IntentUpiFragment.upiResponse?.gpay.toString()
                    isPayJoin = false
                    sabPaisaUpiPaymentBuilder = sabPaisaUpiPaymentBuilder.setApp(UpiApp.GOOGLE_PAY)
                }
                "PhonePe" -> {
                    intentUrl = IntentUpiFragment.upiResponse?.phonepe.toString()
                    isPayJoin = false
                    sabPaisaUpiPaymentBuilder = sabPaisaUpiPaymentBuilder.setApp(UpiApp.PHONE_PE)
                }
                "Paytm" -> {
                    intentUrl = IntentUpiFragment.upiResponse?.paytm.toString()
                    isPayJoin = true
                    sabPaisaUpiPaymentBuilder = sabPaisaUpiPaymentBuilder.setApp(UpiApp.PAYTM)
                }
                "BHIM" -> {
                    intentUrl = IntentUpiFragment.upiResponse?.bhim.toString()
                    isPayJoin = true
                    sabPaisaUpiPaymentBuilder = sabPaisaUpiPaymentBuilder.setApp(UpiApp.BHIM_UPI)
                }
                "Default" -> {
                    intentUrl = IntentUpiFragment.upiResponse?.default.toString()
                    isPayJoin = false
                    sabPaisaUpiPaymentBuilder = sabPaisaUpiPaymentBuilder.setApp(UpiApp.ALL)
                }
            }
            sabPaisaUpiPayment = if (isPayJoin) {
                val subString = intentUrl.split("?")
                val finalParams = subString[1].split("&")
                sabPaisaUpiPaymentBuilder.setPayeeAddress(finalParams[0].replace("pa=", ""))
                    .setPayeeName(finalParams[1].replace("pn=", ""))
                    .setMerchantCode(finalParams[2].replace("mc=", ""))
                    .setTransactionRef(finalParams[3].replace("tr=", ""))
                    .setAmount(finalParams[5].replace("am=", ""))
                    .setCurrency(finalParams[6].replace("cu=", ""))
                    .build()
            } else {
                // Without PayJoin only the first pair, the payee address, is read, and the full
                // link is passed to startPayment.
                val subString = intentUrl.split("?")
                val finalParams = subString[1].split("&")
                sabPaisaUpiPaymentBuilder.setPayeeAddress(finalParams[0].replace("pa=", ""))
                    .build()
            }
            // With PayJoin, every callback (result, submitted or failure) calls
            // proceedWithPayment, so the flow moves on whatever the app reports. Without PayJoin,
            // result and failure only log, and onSubmitted defers proceedWithPayment to onResume.
            sabPaisaUpiPayment.setTransactionListener(
                object : UpiTransactionListener {
                    override fun onTransactionResult(txnResponse: TransactionDetails) {
                        AppLogger.logInfo("UPI TRANSACTION SUCCESS" + Gson().toJson(txnResponse))

                        if (isPayJoin) {
                            (activity as SabPaisaActivity).proceedWithPayment(paymentDetails, activity as SabPaisaActivity)
                        }
                    }

                    override fun onSubmitted() {
                        if (isPayJoin) {
                            (activity as SabPaisaActivity).proceedWithPayment(paymentDetails, activity as SabPaisaActivity)
                        } else {
                            // onResume consumes it exactly once.
                            resumePending = true
                        }
                    }

                    override fun onFailure() {
                        AppLogger.logInfo("UPI TRANSACTION FAILED")
                        if (isPayJoin) {
                            (activity as SabPaisaActivity).proceedWithPayment(paymentDetails, activity as SabPaisaActivity)
                        }
                    }
                }
            )
            // The listener must be set before this call so that callbacks from the app are
            // delivered.
            sabPaisaUpiPayment.startPayment(isPayJoin, intentUrl)

        }catch (e:Exception){
            (activity as SabPaisaActivity).showAlert(
                "Error",
                "Seems like you don't have the required UPI App installed or configured properly. Try Different method.",
                false
            )
            // The alert is shown for every exception, not only for a missing app.
            e.printStackTrace()
        }
    }

    /**
     * Shows the app list and divider, tells the activity which mapping is selected, reveals the
     * fee rows and then fills the app rows. The last step may collapse everything again through
     * hideUpiSection, which resets the activity's mapping to null. It does not set upiExpanded
     * itself.
     */
    fun showUpiSection(view: View) {
        // upi wrapping layout
        view.findViewById<LinearLayoutCompat>(R.id.all_upi_view).apply {
            visibility = View.VISIBLE
        }

        view.findViewById<View>(R.id.upi_dotted_view).apply {
            visibility = View.VISIBLE
        }
        (activity as CheckoutPaymentInformationActivity).setUpiMapping(selectedMapping)
        showFeeBreakdown(view)
        setupUpiOptions(view)
    }

    private fun setupPaymentModes(view: View) {

        // Kept in fields so that setupDonationList and later visibility changes can reach them.
        donationText = view.findViewById(R.id.donation_text)
        donationToggleButton = view.findViewById(R.id.donation_toggle_image)
        donationRecyclerView = view.findViewById(R.id.donation_list)

        // The donation list is shown only when the flag is true and the list has at least one
        // item; otherwise the text and toggle are hidden.
        if (paymentDetails?.donationFlag == true) {
            val size = paymentDetails?.donationList?.size
            if (size != null && size > 0) {
                setupDonationList(view)
            } else {
                donationText?.visibility = View.GONE
                donationToggleButton?.visibility = View.GONE
            }
        } else {
            donationText?.visibility = View.GONE
            donationToggleButton?.visibility = View.GONE
        }

        // The fee rows start hidden; showFeeBreakdown is the only place that reveals them.
        hideBillDetails(view)

        // The `!!` requires activeMapping to be non-null; break keeps the first paymodeId 15
        // mapping.
        for (i in paymentDetails?.activeMapping!!) {
            if (i.paymode?.paymodeId == 15) {
                selectedMapping = i
                feeForward = i.feeForward.equals("Yes", true)
                break
            }
        }

        view.findViewById<TextView>(R.id.phone_number_header_box).let {
            it?.text = paymentDetails?.payerMobNumber
        }
        view.findViewById<TextView>(R.id.email_header_box).let {
            it?.text = paymentDetails?.payerEmail
        }
        // Sets up the UPI-apps summary row.
        view.findViewById<FrameLayout>(R.id.upi_payment_type)?.let { summaryLayout ->
            summaryLayout?.findViewById<ImageView>(R.id.left_icon)?.let {
                it.setImageResource(R.drawable.ic_ad_units)
            }
            summaryLayout?.findViewById<TextView>(R.id.payment_type_text)?.let {
                it.text = activity?.getString(R.string.upi_apps)
            }

            // A row with performanceFlag shows the performance view and gets no click listener, so
            // it cannot be expanded.
            if (selectedMapping?.paymode?.performanceFlag == true) {
                summaryLayout.findViewById<LinearLayoutCompat>(R.id.performance_view).apply {
                    visibility = View.VISIBLE
                }
                view.findViewById<LinearLayoutCompat>(R.id.credit_upi_wrapping_layout)
                    .setBackgroundResource(R.drawable.background_rectangle_no_border_white_fill)
            } else {
                // Otherwise a tap expands or collapses the app list.
                summaryLayout?.setOnClickListener {
                    toggleUpiSection(view, it)
                }
                // When fees are not forwarded and the donation list is non-null and empty, the
                // mapping is reported to the activity right away and the row is made
                // non-clickable. Setting isClickable to false after the listener is attached stops
                // taps from reaching toggleUpiSection.
                if (feeForward.not()) {
                    if (paymentDetails?.donationList?.isEmpty() == true){
                        (activity as CheckoutPaymentInformationActivity).setUpiMapping(selectedMapping)
                        showFeeBreakdown(view)
                        summaryLayout.isClickable = false
                    }
                }
            }
        }

        // Runs now with whatever upiResponse already holds, which may be links cached from an
        // earlier fetch.
        setupUpiOptions(view)

        // index of the last visible payment type; its separator line is hidden at the end
        var maxPosition = 0
        // The card group is paymodeIds 2, 1, 12 and 14. Only the first match in list order is
        // kept, and it opens with code 2.
        view.findViewById<FrameLayout>(R.id.first_payment_type)?.let { summaryLayout ->
            summaryLayout?.findViewById<ImageView>(R.id.left_icon)?.let {
                it.setImageResource(R.drawable.ic_credit_card)
            }
            summaryLayout?.findViewById<TextView>(R.id.payment_type_text)?.let {
                it.text = context?.getString(R.string.cards)
            }

            //find the first card mapping
            val firstMappingList = arrayListOf<ActiveMapping>()

            for (i in paymentDetails?.activeMapping!!) {
                val paymodeId = i.paymode?.paymodeId
                if (paymodeId == 2 || paymodeId == 1 || paymodeId == 12 || paymodeId == 14) {
                    firstMappingList.add(i)
                    break
                }
            }
            if (firstMappingList.size > 0) {
                summaryLayout?.bindClick {
                    if (firstMappingList.size > 0)
                        paymentDetails?.activeMapping?.indexOf(firstMappingList[0])?.let { index -> selectMapping(index, 2) }
                    else {
                        Toast.makeText(activity, activity?.getString(R.string.try_another_payment), Toast.LENGTH_SHORT).show()
                    }
                }
                // Each shown group overwrites maxPosition in row order, so the value ends at the
                // last group that is shown.
                maxPosition = 1
            } else {
                view.findViewById<FrameLayout>(R.id.first_payment_type).apply {
                    visibility = View.GONE
                }
                view.findViewById<View>(R.id.first_payment_type_line).apply {
                    visibility = View.GONE
                }
            }
        }

        // The UPI-ID group is paymodeId 6. The row is shown only when the first matching mapping
        // is active, and it opens with code 6.
        view.findViewById<FrameLayout>(R.id.second_payment_type)?.let { summaryLayout ->
            val secondMappingList = arrayListOf<ActiveMapping>()
            for (i in paymentDetails?.activeMapping!!) {
                i.paymode?.paymodeId?.let {
                    if (it == 6) {
                        secondMappingList.add(i)
                    }
                }
            }
            if (secondMappingList.size > 0) {
                if (secondMappingList[0].paymode?.active == true) {
                    summaryLayout?.findViewById<ImageView>(R.id.left_icon)?.let {
                        it.setImageResource(R.drawable.ic_upi)
                    }
                    summaryLayout?.findViewById<TextView>(R.id.payment_type_text)?.let {
                        it.text = context?.getString(R.string.upi_id)
                    }
                    if (secondMappingList[0].paymode?.performanceFlag == true) {
                        summaryLayout.findViewById<LinearLayoutCompat>(R.id.performance_view).apply {
                            visibility = View.VISIBLE
                        }
                    } else {
                        // Checks that a fee slab covers the amount before selecting the mode,
                        // using the same inclusive rule where the last match wins; with no slab,
                        // the fee-unavailable alert shows instead.
                        summaryLayout?.bindClick {
                            var localFee: FeeList? = null
                            secondMappingList[0].feeList!!.forEach {
                                if (paymentDetails?.requestAmount!! >= it.slabFloor!! &&
                                    paymentDetails?.requestAmount!! <= it.slabCeiling!!
                                ) {
                                    localFee = it
                                }
                            }
                            if (localFee == null) {
                                (activity as CheckoutPaymentInformationActivity).showFeeUnavailable(activity as CheckoutPaymentInformationActivity)
                            } else {
                                if (secondMappingList.size > 0)
                                    paymentDetails?.activeMapping?.indexOf(secondMappingList[0])?.let { index -> selectMapping(index, 6) }
                                else Toast.makeText(activity, activity?.getString(R.string.try_another_payment), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    // Marks UPI ID as the last shown group so far.
                    maxPosition = 2
                } else {
                    view.findViewById<FrameLayout>(R.id.second_payment_type).apply {
                        visibility = View.GONE
                    }
                    view.findViewById<View>(R.id.second_payment_type_line).apply {
                        visibility = View.GONE
                    }
                }
            } else {
                view.findViewById<FrameLayout>(R.id.second_payment_type).apply {
                    visibility = View.GONE
                }
                view.findViewById<View>(R.id.second_payment_type_line).apply {
                    visibility = View.GONE
                }
            }
        }

        // The QR group is paymodeId 8, with the same active check, fee-slab check and performance
        // rule as UPI ID; it opens with code 8.
        view.findViewById<FrameLayout>(R.id.others6_payment_type)?.let { summaryLayout ->

            val otherMapping6 = arrayListOf<ActiveMapping>()
            for (i in paymentDetails?.activeMapping!!) {
                i.paymode?.paymodeId?.let {
                    if (it == 8) {
                        otherMapping6.add(i)
                    }
                }
            }
            if (otherMapping6.size > 0) {
                if (otherMapping6[0].paymode?.active == true) {
                    summaryLayout?.findViewById<ImageView>(R.id.left_icon)?.let {
                        it.setImageResource(R.drawable.ic_qr_code)
                    }
                    summaryLayout?.findViewById<TextView>(R.id.payment_type_text)?.let {
                        it.text = context?.getString(R.string.scan_qr)
                    }
                    if (otherMapping6[0].paymode?.performanceFlag == true) {
                        summaryLayout.findViewById<LinearLayoutCompat>(R.id.performance_view).apply {
                            visibility = View.VISIBLE
                        }
                    } else {
                        summaryLayout?.bindClick {
                            var localFee: FeeList? = null
                            otherMapping6[0].feeList!!.forEach {
                                if (paymentDetails?.requestAmount!! >= it.slabFloor!! &&
                                    paymentDetails?.requestAmount!! <= it.slabCeiling!!
                                ) {
                                    localFee = it
                                }
                            }
                            if (localFee == null) {
                                (activity as CheckoutPaymentInformationActivity).showFeeUnavailable(activity as CheckoutPaymentInformationActivity)
                            } else {
                                if (otherMapping6.size > 0)
                                    paymentDetails?.activeMapping?.indexOf(otherMapping6[0])?.let { index -> selectMapping(index, 8) }
                                else Toast.makeText(activity, activity?.getString(R.string.try_another_payment), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    // Marks QR as the last shown group so far.
                    maxPosition = 3
                } else {
                    view.findViewById<FrameLayout>(R.id.others6_payment_type)?.apply {
                        visibility = View.GONE
                    }
                    view.findViewById<View>(R.id.others6_payment_type_line)?.apply {
                        visibility = View.GONE
                    }
                }
            } else {
                view.findViewById<FrameLayout>(R.id.others6_payment_type)?.apply {
                    visibility = View.GONE
                }
                view.findViewById<View>(R.id.others6_payment_type_line)?.apply {
                    visibility = View.GONE
                }
            }
        }

        // The net-banking group is paymodeId 3. It has an active check but no fee-slab check, and
        // it opens with code 3.
        view.findViewById<FrameLayout>(R.id.others1_payment_type)?.let { summaryLayout ->
            val otherMapping1 = arrayListOf<ActiveMapping>()
            for (i in paymentDetails?.activeMapping!!) {
                i.paymode?.paymodeId?.let {
                    if (it == 3) {
                        otherMapping1.add(i)
                    }
                }
            }
            if (otherMapping1.size > 0) {
                if (otherMapping1[0].paymode?.active == true) {
                    summaryLayout?.findViewById<ImageView>(R.id.left_icon)?.let {
                        it.setImageResource(R.drawable.ic_netbanking)
                    }
                    summaryLayout?.findViewById<TextView>(R.id.payment_type_text)?.let {
                        it.text = context?.getString(R.string.netbanking)
                    }
                    if (otherMapping1[0].paymode?.performanceFlag == true) {
                        summaryLayout.findViewById<LinearLayoutCompat>(R.id.performance_view).apply {
                            visibility = View.VISIBLE
                        }
                    } else {
                        summaryLayout?.bindClick {
                            if (otherMapping1.size > 0)
                                paymentDetails?.activeMapping?.indexOf(otherMapping1[0])?.let { index -> selectMapping(index, 3) }
                            else Toast.makeText(activity, activity?.getString(R.string.try_another_payment), Toast.LENGTH_SHORT).show()
                        }
                    }
                    // Marks net banking as the last shown group so far.
                    maxPosition = 4
                } else {
                    view.findViewById<FrameLayout>(R.id.others1_payment_type)?.apply {
                        visibility = View.GONE
                    }
                    view.findViewById<View>(R.id.others1_payment_type_line).apply {
                        visibility = View.GONE
                    }
                }
            } else {
                view.findViewById<FrameLayout>(R.id.others1_payment_type)?.apply {
                    visibility = View.GONE
                }
                view.findViewById<View>(R.id.others1_payment_type_line).apply {
                    visibility = View.GONE
                }
            }
        }

        // The wallet group is paymodeId 7. It has an active check but no fee-slab check, and it
        // opens with code 7.
        view.findViewById<FrameLayout>(R.id.others4_payment_type)?.let { summaryLayout ->
            val otherMapping4 = arrayListOf<ActiveMapping>()
            for (i in paymentDetails?.activeMapping!!) {
                i.paymode?.paymodeId?.let {
                    if (it == 7) {
                        otherMapping4.add(i)
                    }
                }
            }
            if (otherMapping4.size > 0) {
                if (otherMapping4[0].paymode?.active == true) {
                    summaryLayout?.findViewById<ImageView>(R.id.left_icon)?.let {
                        it.setImageResource(R.drawable.ic_account_balance_wallet)
                    }
                    summaryLayout?.findViewById<TextView>(R.id.payment_type_text)?.let {
                        it.text = context?.getString(R.string.wallet)
                    }
                    if (otherMapping4[0].paymode?.performanceFlag == true) {
                        summaryLayout.findViewById<LinearLayoutCompat>(R.id.performance_view).apply {
                            visibility = View.VISIBLE
                        }
                    } else {
                        summaryLayout?.bindClick {
                            if (otherMapping4.size > 0) paymentDetails?.activeMapping?.indexOf(otherMapping4[0])?.let { index -> selectMapping(index, 7) }
                            else Toast.makeText(activity, activity?.getString(R.string.try_another_payment), Toast.LENGTH_SHORT).show()
                        }
                    }
                    // Marks wallet as the last shown group so far.
                    maxPosition = 5
                } else {
                    view.findViewById<FrameLayout>(R.id.others4_payment_type)?.apply {
                        visibility = View.GONE
                    }
                    view.findViewById<View>(R.id.others4_payment_type_line)?.apply {
                        visibility = View.GONE
                    }
                }
            } else {
                view.findViewById<FrameLayout>(R.id.others4_payment_type)?.apply {
                    visibility = View.GONE
                }
                view.findViewById<View>(R.id.others4_payment_type_line)?.apply {
                    visibility = View.GONE
                }
            }
        }

        // The cash-and-others group collects paymodeIds 4, 13 and 5, with no active or performance
        // check. The first collected mapping in list order opens with code 4.
        view.findViewById<FrameLayout>(R.id.others3_payment_type)?.let { summaryLayout ->
            val otherMapping3 = arrayListOf<ActiveMapping>()
            for (i in paymentDetails?.activeMapping!!) {
                i.paymode?.paymodeId?.let {
                    if (it == 4 || it == 13 || it == 5) {
                        otherMapping3.add(i)
                    }
                }
            }
            if (otherMapping3.size > 0) {
                    summaryLayout?.findViewById<ImageView>(R.id.left_icon)?.let {
                        it.setImageResource(R.drawable.currency_rupee_blue_f)
                    }
                    summaryLayout?.findViewById<TextView>(R.id.payment_type_text)?.let {
                        it.text = context?.getString(R.string.cash_and_others)
                    }
                    summaryLayout?.bindClick {
                        if (otherMapping3.size > 0) paymentDetails?.activeMapping?.indexOf(otherMapping3[0])?.let { index -> selectMapping(index, 4) }
                        else Toast.makeText(activity, activity?.getString(R.string.try_another_payment), Toast.LENGTH_SHORT).show()
                    }
                    // Cash is the last row, so it sets the highest value, 6.
                    maxPosition = 6
            } else {
                view.findViewById<FrameLayout>(R.id.others3_payment_type)?.apply {
                    visibility = View.GONE
                }
                view.findViewById<View>(R.id.others3_payment_type_line).apply {
                    visibility = View.GONE
                }
            }
        }

        // Hides the separator under the last shown row. For example, if only cards and net banking
        // are shown, maxPosition is 4 and others1_payment_type_line is hidden. At 6 nothing is
        // hidden. At 0, no group was shown, so the "more ways to pay" headings and the bottom
        // section are hidden instead.
        when (maxPosition) {
            1 -> view.findViewById<View>(R.id.first_payment_type_line).apply {
                visibility = View.GONE
            }
            2 -> view.findViewById<View>(R.id.second_payment_type_line).apply {
                visibility = View.GONE
            }
            3 -> view.findViewById<View>(R.id.others6_payment_type_line).apply {
                visibility = View.GONE
            }
            4 -> view.findViewById<View>(R.id.others1_payment_type_line).apply {
                visibility = View.GONE
            }
            5 -> view.findViewById<View>(R.id.others4_payment_type_line).apply {
                visibility = View.GONE
            }
            6 -> Unit
            else -> {
                view.findViewById<TextView>(R.id.more_ways_to_pay).apply {
                    visibility = View.GONE
                }
                view.findViewById<TextView>(R.id.select_payment_method_description2).apply {
                    visibility = View.GONE
                }
                view.findViewById<LinearLayoutCompat>(R.id.moreways_to_pay_bottom_section).apply {
                    visibility = View.GONE
                }
            }
        }
    }

    /**
     * Does nothing unless feeForward is true. It reveals the bill and convenience-fee rows but not
     * the MDR or tax rows.
     */
    private fun showFeeBreakdown(view: View) {
        if (feeForward) {
            view.findViewById<View>(R.id.horizontal_divider2).apply {
                visibility = View.VISIBLE
            }
            view.findViewById<View>(R.id.bill_amount_title).apply {
                visibility = View.VISIBLE
            }
            view.findViewById<View>(R.id.bill_amount).apply {
                visibility = View.VISIBLE
            }
            view.findViewById<ImageView>(R.id.bill_amount_rupee_img).apply {
                visibility = View.VISIBLE
            }
            view.findViewById<View>(R.id.convenience_fee_title).apply {
                visibility = View.VISIBLE
            }
            view.findViewById<View>(R.id.convenience_fee_amount).apply {
                visibility = View.VISIBLE
            }
            view.findViewById<ImageView>(R.id.convenience_fee_amount_img).apply {
                visibility = View.VISIBLE
            }


        }
    }

    /**
     * Hides the bill, MDR, tax and convenience-fee rows and the divider above them.
     */
    private fun hideBillDetails(view: View) {

        view.findViewById<View>(R.id.horizontal_divider2).apply {
            visibility = View.GONE
        }
        view.findViewById<View>(R.id.bill_amount_title).apply {
            visibility = View.GONE
        }
        view.findViewById<View>(R.id.bill_amount).apply {
            visibility = View.GONE
        }
        view.findViewById<View>(R.id.mdr_title).apply {
            visibility = View.GONE
        }
        view.findViewById<View>(R.id.mdr_amount).apply {
            visibility = View.GONE
        }
        view.findViewById<View>(R.id.applicable_tax_title).apply {
            visibility = View.GONE
        }
        view.findViewById<View>(R.id.applicable_tax_amount).apply {
            visibility = View.GONE
        }
        view.findViewById<View>(R.id.convenience_fee_title).apply {
            visibility = View.GONE
        }
        view.findViewById<View>(R.id.convenience_fee_amount).apply {
            visibility = View.GONE
        }
    }

    /**
     * The `!!` requires donationList and donationSelectedIndex to be non-null. Each tap toggles
     * one item: it adds or subtracts that item's amount from donationAmount and adds or removes
     * its donationDetailsId. For example, with a total of 0, tapping a 100 item makes the total
     * 100 and tapping it again brings it back to 0.
     */
    private fun setupDonationList(view: View) {
        donationAdapter = DonationAdapter(
            paymentDetails?.donationList!!,
            paymentDetails?.donationSelectedIndex!!, object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Collapses first because the cached links belong to the old total; a changed
                    // total is a different responseMap key, so the next expand may fetch again.
                    hideUpiSection(view)

                    // The item's tag holds its position as text, and a tag that is not a number
                    // makes toInt throw.
                    val index = v?.tag.toString()
                    val selectedIndex = index.toInt()

                    if (donationAdapter?.items?.get(selectedIndex)?.amountAdded == true) {
                        donationAdapter?.items?.get(selectedIndex)?.amountAdded = false
                        paymentDetails?.donationList?.get(selectedIndex)?.donationDetailsId?.let {
                            paymentDetails?.donationSelectedIndex?.remove(it)
                        }
                        // Subtracts using `!!`, so both the total and the item amount must be
                        // non-null.
                        paymentDetails?.donationAmount = paymentDetails?.donationAmount!! - paymentDetails?.donationList!![selectedIndex]?.donationAmount!!
                        donationAdapter?.notifyItemChanged(selectedIndex)
                    } else {
                        // Adds the amount before the item is marked, so the total already reflects
                        // the item when its row is redrawn.
                        paymentDetails?.donationAmount = paymentDetails?.donationAmount!! + paymentDetails?.donationList!![selectedIndex]?.donationAmount!!
                        donationAdapter?.items?.get(selectedIndex)?.amountAdded = true
                        paymentDetails?.donationList?.get(selectedIndex)?.donationDetailsId?.let {
                            paymentDetails?.donationSelectedIndex?.add(it)
                        }
                        donationAdapter?.notifyItemChanged(selectedIndex)
                    }

                    if (upiExpanded) {
                        (activity as CheckoutPaymentInformationActivity).updateUpiSection(paymentDetails, selectedMapping,view)
                    }else{
                        (activity as CheckoutPaymentInformationActivity).updateUpiSection(paymentDetails, null,view)
                    }

                }
            })

        // A vertical linear list hosts the donation items.
        donationRecyclerView?.layoutManager = LinearLayoutManager(activity)
        donationRecyclerView?.adapter = donationAdapter
    }

    /**
     * Uses the visibility of all_upi_view, not upiExpanded, to decide whether to expand or
     * collapse.
     */
    private fun toggleUpiSection(view: View, summaryLayout: View) {
        // expand the UPI apps section, fetching the intents when the current amount is not cached yet
        if (view.findViewById<LinearLayoutCompat>(R.id.all_upi_view).visibility == View.GONE) {
            upiExpanded = true
            // Fetches only when the map exists and lacks the current total. For example, 500 was
            // cached earlier, and adding a 100 donation gives 600, which is not cached, so a
            // request goes out. A null map takes the else branch, sets upiResponse to null and
            // leads to an immediate collapse.
            if (IntentUpiFragment.responseMap != null &&
                !IntentUpiFragment.responseMap!!.containsKey(
                    paymentDetails?.requestAmount!! + paymentDetails?.donationAmount!!
                )
            ) {
                startUpiTransaction(paymentDetails, view)
            } else {
                IntentUpiFragment.upiResponse = IntentUpiFragment.responseMap?.get(
                    paymentDetails?.requestAmount!! + paymentDetails?.donationAmount!!
                )
                showUpiSection(view)
            }
        } else {
            // Collapses the section and clears upiExpanded.
            hideUpiSection(view)
        }
    }



    companion object {

        /**
         * The "client_details" key must match the one read in onCreate.
         */
        @JvmStatic
        fun newInstance(paymentDetailsModel: PaymentDetailsModel?) =
            PaymentModesFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("client_details", paymentDetailsModel)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getParcelable leaves paymentDetails null when the key is missing.
            paymentDetails = it.getParcelable("client_details")
        }
    }

    /**
     * setupPaymentModes runs before the activity's initModesUI and updateUpiSection, so the rows
     * are already configured when the activity sees the view; the UPI section starts with a null
     * mapping.
     */
    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?  ): View? {
        return inflater.inflate(R.layout.fragment_payment_modes_horizontal, container, false)?.also {
            setupPaymentModes(it)
            (activity as CheckoutPaymentInformationActivity).initModesUI(it)
            (activity as CheckoutPaymentInformationActivity).updateUpiSection(paymentDetails,null,it)
        }
    }

    /**
     * Finishes a payment whose app reported submission without PayJoin, once the user returns to
     * this screen.
     */
    override fun onResume() {
        super.onResume()
        if (resumePending) {
            // The flag is cleared before proceeding so that a later resume doesn't repeat the
            // payment step.
            resumePending = false
            (activity as SabPaisaActivity).proceedWithPayment(paymentDetails, activity as SabPaisaActivity)
        }
    }

}
