/*
 * Shows a net-banking redirect prompt with the client's name, the amount to pay and a progress bar
 * that moves forward on its own. The payment details and the chosen pay mode travel in the
 * fragment arguments set by newInstance and are read lazily on first use. bindData has
 * calculateTotal find the fee slab for the request amount, add the donation, and then starts the
 * progress loop. Both buttons only close the dialog.
 */
package dialog

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.util.BankLogoLoader
import com.google.gson.Gson
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.FeeList
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import java.math.BigDecimal

class NetBankingRedirectDialogFragment : DialogFragment() {

    // Kept in the arguments (the pay mode as its JSON text), so the dialog recreated after a
    // rotation or a restore shows the same.
    private val paymentDetails: PaymentDetailsModel? by lazy {
        // Null when the fragment carries no arguments, as when it is built directly rather than
        // through newInstance.
        arguments?.getParcelable<PaymentDetailsModel>(ARG_PAYMENT_DETAILS)
    }
    private val selectedPayMode: ActiveMapping? by lazy {
        // Gson turns a missing string into null, so an absent pay mode yields a null mapping
        // rather than an exception.
        Gson().fromJson(arguments?.getString(ARG_PAY_MODE), ActiveMapping::class.java)
    }

    private var yesButton: Button? = null
    private var noButton: Button? = null
    private var progressBar: ProgressBar? = null
    private var secondProgressBar: ProgressBar? = null
    private var titleText: TextView? = null
    private var payAmount: TextView? = null
    private var progress = 0


    private fun calculateTotal(selectedActiveMapping: ActiveMapping): BigDecimal {
        var feeSlab: FeeList? = null
        // Both bounds are inclusive, and a later matching slab overwrites an earlier one: with
        // slabs 0–1000 and 1000–5000, a request of 1000 picks the second. A null fee list or null
        // payment details throws here.
        for (feeList in selectedActiveMapping.feeList!!) {
            if (paymentDetails?.requestAmount!! >= feeList.slabFloor &&
                paymentDetails!!.requestAmount!! <= feeList.slabCeiling
            ) {
                feeSlab = feeList
            }
        }
        // If no slab matches, no fee is taken: the request amount stands, as on the checkout page.
        val feeAmount = feeSlab?.let {
            BankLogoLoader.calculateFee(
                it,
                paymentDetails,
                selectedActiveMapping
            )
        }
        val donationAmount = paymentDetails?.donationAmount!!
        // The fee result replaces the request amount rather than adding to it, and the donation is
        // added either way; with no slab, a request of 500 and a donation of 10 give 510.
        return (feeAmount ?: BigDecimal(paymentDetails?.requestAmount.toString()))
            .add(BigDecimal(donationAmount.toString()))
    }

    private fun bindData() {
        yesButton?.setOnClickListener { onYesClicked(it) }
        noButton?.setOnClickListener { onNoClicked(it) }
        secondProgressBar?.progressTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                requireActivity(),
                R.color.progress_color
            )
        )
        // Begins at the field's value, 0, and climbs one step every 100 ms from here on.
        startProgress(progress)

        titleText?.text = paymentDetails?.clientName
        // Two decimals, so a total of 510 shows as 510.00.
        payAmount?.text = "%.02f".format(selectedPayMode?.let { calculateTotal(it) })
    }

    private fun onYesClicked(it: View) {
        // Changes the button's look just before the dialog goes away; no other action follows.
        yesButton?.setBackgroundResource(R.drawable.ellipse_button_paynow)
        dismiss()
    }

    private fun onNoClicked(it: View) {
        dismiss()
    }

    /**
     * Each call sets the bar, then starts a new thread that waits 100 ms and calls again with
     * progress + 1 while the dialog is still added. setProgress clamps any value above the bar's
     * maximum.
     */
    private fun startProgress(progress: Int) {
        secondProgressBar?.setProgress(progress)
        val t = Thread {
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            // isAdded ends the chain once the dialog is removed; each step runs on a fresh
            // background thread.
            if (isAdded) startProgress(progress + 1)
        }
        t.start()
    }

    private fun bindViews(view: View) {
        yesButton = view.findViewById(R.id.yes_button)
        noButton = view.findViewById(R.id.no_button)
        progressBar = view.findViewById(R.id.progress_bar)
        secondProgressBar = view.findViewById(R.id.progress_bar2)
        titleText = view.findViewById(R.id.title_text)
        payAmount = view.findViewById(R.id.pay_amount)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(
            R.layout.netbanking_redirect_layout,
            container, false
        )
        bindViews(view)
        bindData()
        return view
    }

    override fun onStart() {
        super.onStart()
        // The transparent window background lets the layout's own shape show; the width fills the
        // screen and the height follows the content.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    companion object {
        @JvmStatic
        fun newInstance(
            paymentDetails: PaymentDetailsModel?,
            selectedPayMode: ActiveMapping?
        ): NetBankingRedirectDialogFragment {
            return NetBankingRedirectDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PAYMENT_DETAILS, paymentDetails)
                    // The pay mode goes in as JSON text, which selectedPayMode parses back.
                    putString(ARG_PAY_MODE, Gson().toJson(selectedPayMode))
                }
            }
        }

        private const val ARG_PAYMENT_DETAILS = "payment_details"
        private const val ARG_PAY_MODE = "pay_mode"
    }
}
