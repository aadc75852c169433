/*
 * Shows a list of bank mappings for net banking, lets the user pick one, and on pay submits a
 * request built from the payment details plus the chosen mapping. newInstance stores the details
 * in the arguments; onCreate reads them back, and onCreateView binds the views, wires the adapter
 * and pay button, then starts a merchant init through the host's view model. The click handler and
 * the pay listener share selectedMapping and selectedPosition. The host activity must be castable
 * to both FinalCheckOutPageActivity and SabPaisaActivity.
 */
package app.creditcard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import adapters.NetBankingAdapter
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.ResultCallback
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.CreditCardRequest
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse
import com.sabpaisa.gateway.android.sdk.models.MerchantInitResponse
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel

class NetBankingFragment : Fragment(), ResultCallback<MerchantInitResponse> {
    /**
     * Backing list handed to the adapter; rows are later read back by position through
     * adapter.getItems().
     */
    private var mappings = ArrayList<ActiveMapping>()
    private var paymentDetails: PaymentDetailsModel? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: NetBankingAdapter? = null
    private var selectedMapping: ActiveMapping? = null
    /**
     * -1 means no bank is chosen yet, otherwise it is the index of the row currently marked
     * selected.
     */
    private var selectedPosition: Int = -1
    private var payButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The key must match the one written in newInstance; with no arguments or no entry,
            // paymentDetails stays null and setupContent attaches no pay listener.
            paymentDetails = it.getParcelable("client_details")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_netbanking, container, false)
        bindViews(view)
        // bindViews has to run first because setupContent uses recyclerView and payButton.
        setupContent(paymentDetails)
        initSession()
        return view
    }

    private fun initSession() {
        val viewModel = (activity as FinalCheckOutPageActivity).getViewModel()
        // This fragment is passed as the callback, and its onSuccess and onFailure are empty, so
        // the outcome of this call changes nothing here.
        viewModel?.initMerchant(this, "9000000000", "123456")
    }

    private fun bindViews(view: View) {
        payButton = view.findViewById(R.id.pay_now)
        recyclerView = view.findViewById(R.id.netbankingrecyclerview)
    }

    companion object Factory {
        @JvmStatic
        fun newInstance(paymentDetailsModel: PaymentDetailsModel?) =
            NetBankingFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("client_details", paymentDetailsModel)
                }
            }
    }

    private fun setupContent(paymentDetails: PaymentDetailsModel?) {
        // Every row click is routed to onMappingClicked with the clicked view, whose tag carries
        // the row position.
        adapter =
            NetBankingAdapter(mappings, View.OnClickListener { view -> onMappingClicked(view) })
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        recyclerView?.adapter = adapter
        paymentDetails?.let { details ->
            payButton?.setOnClickListener {
                (activity as SabPaisaActivity).showProgress()
                // Payer fields come from details, while paymode and endpoint come from the
                // selected mapping and are null if nothing was selected.
                val request = CreditCardRequest(
                    details.clientId?.toLong(),
                    0.0,
                    null,
                    details.clientTxnid,
                    details.clientName,
                    details.clientCode,
                    details.requestAmount,
                    details.payerEmail,
                    details.payerMobNumber,
                    details.amountType,
                    selectedMapping?.paymode,
                    selectedMapping?.endpoint,
                    SabPaisaActivity.deviceInfo.deviceId,
                    "Android",
                    null,
                    false
                )
                val viewModel = (activity as FinalCheckOutPageActivity).getViewModel()
                viewModel?.confirmCashTransaction(
                    request, object : ResultCallback<CreditCardResponse> {
                        override fun onSuccess(response: CreditCardResponse) {
                            // The bank page opens only for a non-null, non-empty bankUrl; either
                            // way the progress indicator is hidden afterwards.
                            if (null != response.bankUrl && response.bankUrl.length > 0) {
                                val bankUrl = response.bankUrl
                                (activity as FinalCheckOutPageActivity).openBankPage(
                                    bankUrl,
                                    request.payMode?.paymodeId!!,
                                    selectedMapping
                                )
                            }
                            (activity as SabPaisaActivity).hideProgress()
                        }

                        override fun onFailure(errorMessage: String?, t: Throwable?) {
                            (activity as SabPaisaActivity).hideProgress()
                            // A non-empty message is shown as an alert; a null or empty one is
                            // handed to handlePaymentFailure along with the original details.
                            if (!errorMessage.isNullOrEmpty())
                                (activity as SabPaisaActivity).showAlert("Error", errorMessage, false)
                            else
                                (activity as SabPaisaActivity).handlePaymentFailure(activity!!, paymentDetails, null)
                        }
                    },
                )
            }
        }
    }

    private fun onMappingClicked(view: View) {
        // The tag must hold an integer string, e.g. tag "3" gives row 3; anything else makes toInt
        // throw.
        val position: Int = view.tag.toString().toInt()
        val tempMappings = adapter?.getItems()
        // Clear the previously selected bank before marking the new one
        if (selectedPosition != -1) {
            tempMappings?.get(selectedPosition)?.setSelectedAndroid(false)
            adapter?.notifyItemChanged(selectedPosition)
        }
        selectedMapping = tempMappings?.get(position)
        // The pay button is switched on at full opacity once any bank is chosen.
        payButton?.isEnabled = true
        payButton?.alpha = 1f
        tempMappings?.get(position)?.setSelectedAndroid(true)
        // Remembering the position lets the next click clear this row: clicking row 2 then row 5
        // unmarks 2, marks 5 and refreshes both.
        selectedPosition = position
        adapter?.notifyItemChanged(position)
    }

    /**
     * The merchant-init result is not used.
     */
    override fun onSuccess(response: MerchantInitResponse) {
    }

    override fun onFailure(errorMessage: String?, t: Throwable?) {
    }
}
