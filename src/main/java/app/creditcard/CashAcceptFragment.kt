/*
 * Shows the payment modes with ids 4, 5, 10 and 13 and the bank mappings under each, then submits
 * a cash transaction for the chosen mapping. onCreate reads the payment details from the
 * arguments, and onCreateView uses them to build the mapping lists before it wires the views and
 * adapters. Choosing a mode refills the bank list and disables pay. Choosing a bank sets
 * selectedMapping and re-enables pay if the host activity allows it. The pay button builds a
 * request through the activity's view model, and CreditCardCallback receives the outcome.
 */
package app.creditcard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.CashModeAdapter
import adapters.NetBankingAdapter
import app.callback.ResultCallback
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.customcomponents.SatoshiBoldTextView
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.CreditCardRequest
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import kotlin.jvm.JvmStatic

class CashAcceptFragment : Fragment() {

    /**
     * Read in onCreate from the "client_details" argument; filterPaymodes dereferences its
     * activeMapping with !!, so it must be present before the view is created.
     */
    private var paymentDetails : PaymentDetailsModel? = null
    /**
     * Set only by selectBank; sent with the payment request and passed to the bank page on
     * success.
     */
    private var selectedMapping: ActiveMapping? = null

    private var payButton: Button? = null
    private var performanceView: LinearLayoutCompat? = null
    private var paymodeRecycler: RecyclerView? = null
    private var bankListView: RecyclerView? = null
    private var searchBar: TextView? = null
    private var titleView : SatoshiBoldTextView? = null
    private var detailsCard: CardView? = null
    private var howItWorksImage: ImageView? = null
    private var cancelButton: Button? = null

    private var paymodeAdapter: CashModeAdapter? = null
    private var bankAdapter: NetBankingAdapter? = null

    /**
     * All active mappings whose paymode id is 4, 5, 10 or 13, kept in their original order.
     */
    private var activeMappings: ArrayList<ActiveMapping> = ArrayList()
    /**
     * One entry per distinct paymode id, the first one met; these are the tiles in the mode grid.
     */
    private var paymodeMappings: ArrayList<ActiveMapping> = ArrayList()
    /**
     * Bank rows for the current mode; selectPaymode clears and refills this same list.
     */
    private var filteredMappings: ArrayList<ActiveMapping> = ArrayList()

    /**
     * Both indexes use -1 for "nothing selected yet", so the first selection has no previous item
     * to deselect.
     */
    private var selectedPaymodeIndex: Int = -1
    private var selectedBankIndex: Int = -1
    /**
     * Stays -1 until the bank list is first opened, then holds the cached scroll target.
     */
    private var scrollOffset: Int = -1

    companion object {
        @JvmStatic
        fun newInstance(clientDetails: PaymentDetailsModel?): CashAcceptFragment {
            val fragment = CashAcceptFragment()
            val args = Bundle()
            // onCreate reads the details back under this same key.
            args.putParcelable("client_details", clientDetails)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Holds the fragment and its request so the result can reach the host activity and the paymode
     * id can be passed on.
     */
    class CreditCardCallback(private val fragment: CashAcceptFragment, private val request: CreditCardRequest) : ResultCallback<CreditCardResponse> {
        override fun onSuccess(response: CreditCardResponse) {
            // A bank page opens only for a non-empty URL; the progress indicator is hidden in
            // every case.
            if (response.bankUrl != null && response.bankUrl.isNotEmpty()) {
                (fragment.activity as FinalCheckOutPageActivity).openBankPage(
                    response.bankUrl,
                    request.payMode?.paymodeId!!,
                    fragment.selectedMapping
                )
            }
            (fragment.activity as SabPaisaActivity).hideProgress()
        }

        override fun onFailure(errorMessage: String?, throwable: Throwable?) {
            // The throwable is handled first, then progress is hidden, then an alert is shown only
            // for a non-empty message, so both reports can happen on one failure.
            if (throwable != null) {
                (fragment.activity as SabPaisaActivity).handleError(fragment.activity!!, throwable)
            }
            (fragment.activity as SabPaisaActivity).hideProgress()
            if (errorMessage != null && errorMessage.isNotEmpty()) {
                (fragment.activity as SabPaisaActivity).showAlert(
                    "Error",
                    errorMessage, false
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paymentDetails = it.getParcelable("client_details")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v =  inflater.inflate(R.layout.fragment_cash_accept, container, false)
        titleView = v.findViewById(R.id.wallet_page_title)
        // The lists must be filled before setupRecyclers hands them to the adapters and selects
        // index 0.
        filterPaymodes()
        bindViews(v)
        setupRecyclers()
        return v
    }

    override fun onResume() {
        super.onResume()
        // The listener is set again on every resume. Each tap toggles the bank list, and opening
        // it scrolls to the payment container.
        searchBar?.setOnClickListener {
            if (bankListView != null && bankListView!!.visibility == VISIBLE) {
                bankListView?.visibility = GONE
            }else{
                bankListView?.visibility = VISIBLE
                if(scrollOffset == -1)
                    // The container's y position is read only on the first opening; later openings
                    // reuse the cached value.
                    scrollOffset = (activity as FinalCheckOutPageActivity).getPaymentContainer()?.y!!.toInt()
                (activity as FinalCheckOutPageActivity).getScrollView()?.smoothScrollTo(0, scrollOffset)
            }
        }
    }

    private fun paymodeLabel(paymodeId: Int?): CharSequence {
        // Ids 4, 5 and 13 get their own titles; every other id, including 10, falls into the
        // E-IMPS label.
        return when (paymodeId) {
            4 -> {
                "Cash Payment"
            }
            5 -> {
                "E-NEFT Payment"
            }
            13 -> {
                "E-RTGS Payment"
            }
            else -> {
                "E-IMPS Payment"
            }
        }
    }

    private fun filterPaymodes() {
        // Keeps mappings of the four mode ids whose paymode is marked active; inactive or null
        // entries are dropped.
        for (item in paymentDetails?.activeMapping!!) {
            if (item?.paymode?.paymodeId == 4 || item?.paymode?.paymodeId == 5 || item?.paymode?.paymodeId == 10 || item?.paymode?.paymodeId == 13) {
                if(item.paymode?.active == true){
                    activeMappings.add(item)
                }
            }
        }
        for (item in activeMappings) {
            // The bank list starts with id 4 rows, but the selectPaymode(0) call below rebuilds it
            // for whichever mode is first.
            if (item.paymode?.paymodeId == 4) filteredMappings.add(item)

            // Deduplicates by paymode id. For example, active ids [5, 4, 5] give paymodeMappings
            // [5, 4] and initial filteredMappings [4].
            if (paymodeMappings.size > 0 && paymodeMappings.any { it.paymode?.paymodeId == item.paymode?.paymodeId }) continue
            paymodeMappings.add(item)
        }
    }

    private fun bindViews(view: View) {
        payButton = view.findViewById(R.id.pay_now)
        payButton?.let {
            // Fills the proceed text with an empty amount; selectBank later inserts the amount.
            it.text = String.format(
                getString(R.string.proceed),
                ""
            )
        }
        bankListView = view.findViewById(R.id.netbankingrecyclerview)
        searchBar = view.findViewById(R.id.search_bar)
        paymodeRecycler = view.findViewById(R.id.recycler_view)
        detailsCard = view.findViewById(R.id.cardview)
        howItWorksImage = view.findViewById(R.id.how_it_works_image_view)
        performanceView = view.findViewById(R.id.performance_view)
        cancelButton = view.findViewById(R.id.cancel)
    }

    private fun bindPayListener() {
        payButton?.setOnClickListener {
            paymentDetails?.let {
                (activity as SabPaisaActivity).showProgress()
                val request: CreditCardRequest? = (activity as FinalCheckOutPageActivity).getViewModel()
                    ?.buildCreditCardRequest(
                        it,
                        selectedMapping
                    )
                request?.let {
                    (activity as FinalCheckOutPageActivity).getViewModel()?.confirmCashTransaction(
                        it,
                        CreditCardCallback(this, request)
                    )
                }
            }
        }
    }

    private fun setupRecyclers() {
        cancelButton?.setOnClickListener {
            (activity as FinalCheckOutPageActivity).onBackPressed()
        }

        // Each row's index comes from its view tag. The bank index is reset so that a row position
        // from the old list is never deselected in the new one.
        paymodeAdapter = CashModeAdapter(paymodeMappings) { item ->
            val index = item.tag.toString().toInt()
            selectedBankIndex = -1
            selectPaymode(index)
        }
        // Mode tiles are laid out four per row.
        paymodeRecycler?.layoutManager = GridLayoutManager(getActivity(), 4)
        paymodeRecycler?.setAdapter(paymodeAdapter)

        bankAdapter = NetBankingAdapter(filteredMappings) { item ->
            val index = item.tag.toString().toInt()
            selectBank(index)
        }
        bankListView?.layoutManager = LinearLayoutManager(getActivity())
        bankListView?.setAdapter(bankAdapter)
        bindPayListener()
        // Index 0 is read without a size check, so at least one qualifying mapping is expected
        // here.
        selectPaymode(0)
    }

    private fun resetPaymodeUi() {
        // Puts the bank picker back to its prompt state and disables pay until a bank is chosen
        // again.
        searchBar?.text = context?.getString(R.string.select_your_banks)
        payButton?.alpha = 0.5f
        payButton?.disable()
        bankListView?.visibility = GONE
        performanceView?.visibility = GONE

    }

    private fun selectPaymode(position: Int) {
        // Tapping the mode that is already selected does nothing, so a second tap keeps the chosen
        // bank.
        if (selectedPaymodeIndex == position) return
        if (selectedPaymodeIndex != -1) {
            paymodeMappings[selectedPaymodeIndex].setSelectedAndroid(false)
            paymodeAdapter?.notifyItemChanged(selectedPaymodeIndex)
        }

        titleView?.text = paymodeLabel(paymodeMappings[position].paymode?.paymodeId)
        paymodeMappings[position].setSelectedAndroid(true)
        paymodeAdapter?.notifyItemChanged(position)
        searchBar?.visibility = VISIBLE
        detailsCard?.visibility = VISIBLE
        howItWorksImage?.visibility = GONE

        // The rows for the new mode are every active mapping with the same paymode id, not only
        // the deduplicated one.
        filteredMappings.clear()
        for (item in activeMappings) {
            if (item.paymode?.paymodeId == paymodeMappings[position].paymode?.paymodeId)
                filteredMappings.add(item)
        }
        resetPaymodeUi()
        // The whole list was replaced, so a full refresh is needed rather than item updates.
        bankAdapter?.notifyDataSetChanged()

        selectedPaymodeIndex = position
    }

    private fun selectBank(position: Int) {
        // Positions come from the adapter's own items, matching the tag index of the tapped row.
        val items = bankAdapter?.getItems()

        if (selectedBankIndex != -1) {
            items?.get(selectedBankIndex)?.setSelectedAndroid(false)
            bankAdapter?.notifyItemChanged(selectedBankIndex)
        }
        selectedMapping = items?.get(position)
        payButton?.enable()
        payButton?.alpha = 1.0f
        // A mapping with performanceFlag true shows the performance notice and keeps pay disabled,
        // overriding the enable just above.
        if ( selectedMapping?.paymode?.performanceFlag == true) {
            performanceView?.visibility = VISIBLE
            payButton?.disable()
            payButton?.alpha = 0.5f
        } else{
            performanceView?.visibility = GONE
            payButton?.enable()
            payButton?.alpha = 1.0f
        }
        items?.get(position)?.setSelectedAndroid(true)
        selectedBankIndex = position

        bankAdapter?.notifyItemChanged(position)
        // Choosing a bank collapses the list and shows the bank's name in the search bar.
        bankListView?.visibility = GONE
        searchBar?.text = items?.get(position)?.endpoint?.bankName
        if (selectedBankIndex != -1) {
            val item = items?.get(selectedBankIndex)
            item?.let {
                // The host activity has the final say. If it accepts, the amount goes into the
                // button text, for example "(₹" + amount + ")", but a performance-flagged mapping
                // still stays disabled.
                if ((activity as FinalCheckOutPageActivity).canProceed(it)) {
                    payButton?.text = String.format(
                        getString(R.string.proceed),
                        "(₹" + (activity as FinalCheckOutPageActivity).getAmountView()?.text + ")"
                    )
                } else {
                    // If the activity refuses, pay is disabled and the performance notice is
                    // hidden again.
                    payButton?.disable()
                    payButton?.alpha = 0.5f
                    performanceView?.visibility = GONE
                }
            }
        }
    }
}
