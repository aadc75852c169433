/*
 * Shows a searchable list of the net-banking banks (mappings whose paymode id is 3) taken from
 * payment details passed in the arguments, and starts a payment for the chosen bank. newInstance
 * stores the details, onCreate reads them back, and onCreateView fills allMappings, binds views
 * and wires listeners in that order. Typing filters allMappings into the adapter and resizes the
 * list. Picking a row marks it in selectedMapping and asks the hosting FinalCheckOutPageActivity
 * whether the pay button may be enabled. A pay click builds a request through the activity's view
 * model, and PaymentCallback reports the outcome back to the activity.
 */
package app.creditcard

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.NetBankingAdapter
import app.callback.ResultCallback
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.activity.BaseActivity
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.CreditCardRequest
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel

class NetBankingSearchFragment : Fragment() {

    private var adapter: NetBankingAdapter? = null
    private var bankList: RecyclerView? = null

    private var searchBar: EditText? = null
    private var clearButton: ImageButton? = null
    private var cancelButton: Button? = null
    private var payButton: Button? = null

    /**
     * Unfiltered source list. The watcher builds filtered copies from it but never changes it, so
     * clearing the search can restore the full list.
     */
    private val allMappings = arrayListOf<ActiveMapping>()
    /**
     * Only this mapping carries the selected flag, because onBankSelected clears the flag on the
     * previous one before setting the new one.
     */
    private var selectedMapping: ActiveMapping? = null
    private var paymentDetails: PaymentDetailsModel? = null
    private var selectedPosition = -1

    /**
     * -1 means the scroll target is not computed yet. The first tap caches it and later taps reuse
     * it.
     */
    private var scrollPosition: Int = -1

    /**
     * Keeps the fragment and the request it was built for, so the response can read the paymode id
     * and selectedMapping at the time it arrives.
     */
    class PaymentCallback(
        private val fragment: NetBankingSearchFragment, private val request: CreditCardRequest
    ) : ResultCallback<CreditCardResponse> {
        override fun onSuccess(response: CreditCardResponse) {
            // Navigation only happens when the response carries a bank URL, but hideProgress() runs
            // on the activity either way.
            if (!response.bankUrl.isNullOrEmpty())
                (fragment.activity as FinalCheckOutPageActivity).openBankPage(
                    response.bankUrl, request.payMode?.paymodeId!!,
                    fragment.selectedMapping
                )
            (fragment.activity as BaseActivity).hideProgress()
        }

        override fun onFailure(error: String?, throwable: Throwable?) {
            (fragment.activity as BaseActivity).hideProgress()

            // A non-empty message gets a titled dialog; otherwise the payment ends as failed
            // (handlePaymentFailure).
            if (!error.isNullOrEmpty())
                (fragment.activity as BaseActivity).showAlert("Error", error, false)
            else
                (fragment.activity as BaseActivity).handlePaymentFailure(fragment.activity!!, fragment.paymentDetails, null)
        }
    }

    /**
     * Formats the proceed label with an empty string, so the disabled button shows no amount.
     */
    private fun disablePayButton() {
        payButton?.alpha = 0.5f
        payButton?.isEnabled = false
        payButton?.text = String.format(getString(R.string.proceed), "")
    }

    private fun bindViews(view: View) {
        payButton = view.findViewById(R.id.pay_now)
        // Runs right after the lookup, so the button starts disabled until a bank is picked.
        disablePayButton()
        bankList = view.findViewById(R.id.netbankingrecyclerview)
        searchBar = view.findViewById(R.id.search_bar)
        clearButton = view.findViewById(R.id.cross_click)
        cancelButton = view.findViewById(R.id.cancel)
    }

    private fun setupListeners(paymentDetailsModel: PaymentDetailsModel?) {
        cancelButton?.setOnClickListener { onBackClicked(it) }

        clearButton?.setOnClickListener { onClearClicked(it) }

        // The adapter shares the allMappings instance and calls onBankSelected with the tapped
        // row, whose tag holds its position.
        adapter = NetBankingAdapter(allMappings, ::onBankSelected)
        bankList?.layoutManager = LinearLayoutManager(activity)
        bankList?.adapter = adapter

        searchBar?.addTextChangedListener(object : TextWatcher {
            // Runs on every edit, including the setText calls in onBankSelected and
            // onClearClicked, so each of them disables the pay button.
            override fun afterTextChanged(p0: Editable?) {
                disablePayButton()
                val updatedItems = allMappings.filter {
                    // The match is a case-insensitive substring test: "nat" matches "National
                    // Bank". Every mapping must have an endpoint bankName, or the !! throws.
                    it.endpoint?.bankName?.lowercase()!!.contains(p0.toString().lowercase(), true)
                }.toCollection(arrayListOf())
                // With no matches the list is hidden instead of shown at zero height.
                if (updatedItems.size == 0) {
                    bankList?.visibility = View.GONE
                } else {
                    bankList?.visibility = View.VISIBLE
                    val params = bankList?.layoutParams
                    // The list grows with the matches, up to four rows
                    if (updatedItems.size <= 4)
                        // For example, 3 matches give 3 × padding_55_dp, while 9 matches are
                        // capped at 4 × padding_55_dp and the rest scroll.
                        params?.height = (updatedItems.size * activity!!.resources.getDimension(R.dimen.padding_55_dp)).toInt()
                    else
                        params?.height = (4 * activity!!.resources.getDimension(R.dimen.padding_55_dp)).toInt()

                    bankList?.layoutParams = params
                }

                adapter?.setItems(updatedItems)
            }

            override fun beforeTextChanged(
                p0: CharSequence?, p1: Int, p2: Int, p3: Int
            ) {

            }

            override fun onTextChanged(
                p0: CharSequence?, p1: Int, p2: Int, p3: Int
            ) {
                // Fires before afterTextChanged, which hides the list again if nothing matches.
                bankList?.visibility = View.VISIBLE
            }
        })

        // With null details no click handler is attached, so the pay button does nothing.
        paymentDetailsModel?.let { paymentDetails ->
            payButton?.setOnClickListener { onPayClicked(paymentDetails, it) }
        }
    }

    /**
     * The amount comes from the activity's amount view, so text "500" gives the label argument
     * "(₹500)".
     */
    private fun enablePayButton() {
        payButton?.alpha = 1.0f
        payButton?.isEnabled = true
        payButton?.text =
            String.format(
                getString(R.string.proceed), "(₹${(activity as FinalCheckOutPageActivity).getAmountView()?.text})"
            )
    }

    private fun onBankSelected(view: View) {
        // The position indexes the adapter's current filtered items, not allMappings.
        val position = view.tag.toString().toInt()
        val items = adapter?.getItems()
        selectedMapping?.setSelectedAndroid(false)
        selectedMapping = items?.get(position)

        enablePayButton()

        items?.get(position)?.setSelectedAndroid(true)
        selectedPosition = position
        adapter?.notifyItemChanged(position)
        // This triggers the watcher, which narrows the items to names containing the chosen bank's
        // name.
        searchBar?.setText(selectedMapping?.endpoint?.bankName)
        searchBar?.isCursorVisible = false
        (activity as BaseActivity).closeSoftInputKeyboard(searchBar)
        bankList?.visibility = View.GONE
        (activity as FinalCheckOutPageActivity).getScrollView()?.smoothScrollTo(0, 0)
        // The enable call above is undone by the watcher, so the result of canProceed() decides
        // the button's final state.
        if ((activity as FinalCheckOutPageActivity).canProceed(selectedMapping!!))
            enablePayButton()
        else
            disablePayButton()
    }

    /**
     * The empty setText makes the watcher filter with "", which every name contains, so the list
     * is resized for all mappings.
     */
    private fun onClearClicked(view: View) {
        (activity as FinalCheckOutPageActivity).clearSelectedPayMode()
        adapter?.setItems(allMappings)
        bankList?.visibility = View.VISIBLE
        searchBar?.setText("")
        disablePayButton()
    }

    /**
     * Cleared first so that a repeated onCreateView does not add duplicates. Null entries and
     * entries with no paymode are skipped, and the paymode-3 ones get their bank logo as the image
     * URL.
     */
    private fun loadEligibleMappings() {
        allMappings.clear()
        paymentDetails?.activeMapping!!.forEach { mapping ->
            mapping?.let {
                it.paymode?.let { paymode ->
                    if (paymode.paymodeId == 3) {
                        it.setImageUrl(it.endpoint?.bankLogoUrl)
                        allMappings.add(it)
                    }
                }
            }
        }
    }

    private fun onBackClicked(view: View) {
        (activity as FinalCheckOutPageActivity).onBackPressed()
    }

    /**
     * Progress is shown here and hidden only by PaymentCallback. If the view model returns no
     * request, nothing is sent.
     */
    private fun onPayClicked(paymentDetailsModel: PaymentDetailsModel, view: View) {
        (activity as BaseActivity).showProgress()

        val creditCardRequest: CreditCardRequest? =
            (activity as FinalCheckOutPageActivity).getViewModel()?.buildCreditCardRequest(
                paymentDetailsModel, selectedMapping
            )

        creditCardRequest?.let {
            (activity as FinalCheckOutPageActivity).getViewModel()?.confirmNetBankingTransaction(
                it, PaymentCallback(this, it)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The key must match the one newInstance writes.
            paymentDetails = it.getParcelable("client_details")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_netbanking, container, false)

        // Must run before setupListeners, because the adapter is created over allMappings.
        loadEligibleMappings()
        bindViews(view)
        setupListeners(paymentDetails)

        return view
    }

    override fun onResume() {
        super.onResume()
        // Scroll the search bar into view when it is tapped
        searchBar?.setOnSingleTapListener {
            // The target is the payment container's y plus 600 pixels, computed once. A null
            // container throws via !!.
            if (scrollPosition == -1) scrollPosition = (activity as FinalCheckOutPageActivity).getPaymentContainer()?.y?.toInt()!!
            (activity as FinalCheckOutPageActivity).getScrollView()?.smoothScrollTo(0, this.scrollPosition + 600)
        }
    }

    /**
     * Use newInstance so the details survive fragment recreation through the arguments bundle.
     */
    companion object Factory {
        @JvmStatic
        fun newInstance(paymentDetailsModel: PaymentDetailsModel?) = NetBankingSearchFragment().apply {
            arguments = Bundle().apply {
                putParcelable("client_details", paymentDetailsModel)
            }
        }
    }
}
