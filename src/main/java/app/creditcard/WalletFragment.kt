/*
 * Lists the payment mappings whose paymode id is 7 in a four-column grid, lets the user pick one
 * and submits a wallet payment for it. The PaymentDetailsModel comes in through the arguments
 * bundle and is read in onCreate. onCreateView then binds the views and builds the filtered list
 * and its adapter. A tap marks one item selected, and the pay button is enabled only if the host
 * activity accepts that mapping. Paying builds a request through the host activity's view model.
 * It opens the bank page when a bank URL comes back, and shows an alert or a toast on failure. The
 * host activity is cast to both FinalCheckOutPageActivity and SabPaisaActivity, so any other host
 * throws ClassCastException.
 */
package app.creditcard

import adapters.WalletAdapter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.ResultCallback
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import java.util.stream.Collectors

class WalletFragment : Fragment() {

    private var paymentDetails: PaymentDetailsModel? = null
    private var mappings = ArrayList<ActiveMapping>()
    private var selectedMapping: ActiveMapping? = null
    private var adapter: WalletAdapter? = null

    private var recyclerView: RecyclerView? = null
    private var payNowButton: Button? = null
    private var cancelButton: Button? = null

    /**
     * -1 means nothing is selected yet, and selectMapping checks it to decide whether an earlier
     * row must be cleared.
     */
    private var selectedPosition: Int = -1

    companion object {
        @JvmStatic
        fun newInstance(paymentDetails: PaymentDetailsModel?): WalletFragment {
            return WalletFragment().apply {
                arguments = Bundle().apply {
                    // This key must match the one onCreate reads back.
                    putParcelable("client_details", paymentDetails)
                }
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
        val view = inflater.inflate(R.layout.fragment_wallet, container, false)
        // Must run before setupMappings, which attaches listeners and the adapter to the views
        // bound here.
        bindViews(view)
        setupMappings(paymentDetails)
        return view
    }

    private fun bindViews(view: View) {
        recyclerView = view.findViewById(R.id.recycler_view)
        payNowButton = view.findViewById(R.id.pay_now)
        cancelButton = view.findViewById(R.id.cancel)

        disablePayButton()
    }

    private fun disablePayButton() {
        payNowButton?.alpha = 0.5f
        payNowButton?.isEnabled = false
        // The proceed text is formatted with no amount while disabled; enablePayButton fills in
        // the rupee total.
        payNowButton?.text = String.format(getString(R.string.proceed), "")
    }

    private fun enablePayButton() {
        payNowButton?.alpha = 1f
        payNowButton?.isEnabled = true

        // The total is taken from the text of the host activity's amount view rather than from
        // paymentDetails.
        val totalPrice = (activity as FinalCheckOutPageActivity).getAmountView()?.text
        payNowButton?.text = String.format(getString(R.string.proceed), "(\u20b9$totalPrice)")
    }

    private fun selectMapping(mapping: ActiveMapping?, pos: Int) {
        // Example: if row 2 was selected and row 5 is tapped, row 2 is cleared, row 5 is set, both
        // rows are redrawn and selectedPosition becomes 5.
        if (selectedPosition != -1) {
            mappings[selectedPosition].isSelectedAndroid = false
            mappings[pos].isSelectedAndroid = true
            adapter?.notifyItemChanged(selectedPosition)
            adapter?.notifyItemChanged(pos)
        } else {
            mappings[pos].isSelectedAndroid = true
            adapter?.notifyItemChanged(pos)
        }
        selectedPosition = pos
        // The button state is recomputed only for a non-null mapping, and the host activity
        // decides whether payment can proceed.
        mapping?.let {
            if ((activity as FinalCheckOutPageActivity).canProceed(mapping)) {
                enablePayButton()
            } else {
                disablePayButton()
            }
        }

        selectedMapping = mapping
    }

    private fun setupMappings(paymentDetails: PaymentDetailsModel?) {
        this.cancelButton?.setOnClickListener {
            (activity as FinalCheckOutPageActivity).onBackPressed()
        }

        // Both branches keep only mappings with paymodeId 7. The stream path needs API 24, and the
        // fallback loop gives the same result on older versions.
        this.mappings = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            paymentDetails?.activeMapping?.stream()?.filter { it?.paymode?.paymodeId == 7 }?.collect(Collectors.toList()) as? ArrayList<ActiveMapping> ?: ArrayList()
        } else {
            val result = ArrayList<ActiveMapping>()
            paymentDetails?.activeMapping?.forEach { mapping ->
                if (mapping?.paymode?.paymodeId == 7) {
                    result.add(mapping)
                }
            }
            result
        }

        // selectMapping later changes the isSelectedAndroid flags on items of this list and tells
        // the adapter which positions to redraw.
        this.adapter = WalletAdapter(mappings, this::onMappingClick)
        this.recyclerView?.layoutManager = GridLayoutManager(activity, 4)
        this.recyclerView?.adapter = adapter
        this.payNowButton?.setOnClickListener(this::onPayClick)
    }

    private fun onMappingClick(view: View) {
        // Item views carry their list position as tag
        val position = view.tag.toString().toInt()
        selectMapping(mappings[position], position)
    }

    private fun onPayClick(view: View) {
        submitPayment()
    }

    private fun submitPayment() {
        // Nothing is sent without payment details. The progress indicator is shown before the
        // request is built.
        paymentDetails?.let { details ->
            (activity as SabPaisaActivity).showProgress()
            val checkoutViewModel = (activity as FinalCheckOutPageActivity).getViewModel()
            val request = checkoutViewModel?.buildCreditCardRequest(details, selectedMapping)

            // Only a non-null request from the view model is submitted.
            if (request != null) {
                (activity as FinalCheckOutPageActivity).getViewModel()?.submitWalletRequest(request, object : ResultCallback<CreditCardResponse> {
                    override fun onSuccess(response: CreditCardResponse) {
                        // The bank page opens only when a URL is returned and the selected mapping
                        // has a paymode id. Progress is hidden in either case.
                        if (!response.bankUrl.isNullOrEmpty()) {
                            selectedMapping?.paymode?.paymodeId?.let {
                                (activity as FinalCheckOutPageActivity).openBankPage(
                                        response.bankUrl,
                                        it,
                                        selectedMapping
                                )
                            }
                        }
                        (activity as SabPaisaActivity).hideProgress()
                    }

                    override fun onFailure(error: String?, throwable: Throwable?) {
                        (activity as SabPaisaActivity).hideProgress()
                        // A non-empty error message is shown as an alert; a null or empty one
                        // falls back to a generic network toast.
                        if(error?.isNotEmpty() == true){
                            (activity as SabPaisaActivity).showAlert("Error", error, false)
                        } else {
                            Toast.makeText(activity, "Something is wrong with network", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        }
    }

}
