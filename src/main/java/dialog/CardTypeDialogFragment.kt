/*
 * Presents a dialog where the user picks credit or debit through two tabs and a card brand from a
 * three-column grid. Pay Now packs both choices into a DebitCreditCardInfoResponse for the
 * caller's CardInfoCallback. The grid shows the shared FinalCheckOutPageActivity.cardTypes list,
 * and a grid tap maps its position back into that same list, so a change to the list between
 * display and tap picks a different entry. The tab state lives in paymentType and the grid state
 * in selectedCardType, and both stay "NA" until tapped. Back presses are ignored, while the close
 * cross and Pay Now dismiss it.
 */
package dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.CardTypeAdapter
import app.callback.CardInfoCallback
import app.ui.FontProvider
import app.util.ViewClickBinder
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoResponse

class CardTypeDialogFragment(
    private val cardNumber: String,
    val selectionListener: CardInfoCallback?,
) : DialogFragment() {

    /** The fragment manager's way to recreate the dialog. */
    constructor() : this("", null)

    companion object {
        @JvmStatic
        fun newInstance(cardNumber: String, selectionListener: CardInfoCallback) =
            CardTypeDialogFragment(cardNumber, selectionListener)
    }

    class BackBlockingDialog(
        activity: FragmentActivity,
        theme: Int,
    ) : Dialog(activity, theme) {

        /**
         * Empty override swallows the back key, so back never closes the dialog.
         */
        override fun onBackPressed() {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the fragment manager after a rotation or a restore, the dialog has lost its
        // caller's callback, so it closes.
        if (selectionListener == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Replaces the default dialog so the back-key blocking applies, keeping the fragment's
        // theme.
        return BackBlockingDialog(requireActivity(), theme)
    }

    private var creditCardView: View? = null
    private var debitCardView: View? = null
    private var creditCardText: TextView? = null
    private var debitCardText: TextView? = null
    private var debitTick: ImageView? = null
    private var creditTick: ImageView? = null
    private var creditCardTab: TextView? = null
    private var debitCardTab: TextView? = null
    /**
     * -1 means no tab chosen yet; the tab listeners pass 1 or 2 into selectPaymentType, which
     * stores it here.
     */
    private var selectedType = -1
    /**
     * Payment code sent with Pay Now: "CC", "DC", or "NA" if no tab was tapped.
     */
    private var paymentType: String = "NA"
    private var bankName: String = "NA"

    /**
     * Readable by callers, but only the grid click writes it, with the cardType of the tapped
     * entry.
     */
    var selectedCardType: String = "NA"
        private set

    private var adapter: CardTypeAdapter? = null

    /**
     * Type 1 selects credit ("CC"); any other value, such as 2 from the debit tab, selects debit
     * ("DC"). Each branch highlights the chosen row green with a visible tick and bold text. It
     * resets the other row to transparent, with a hidden tick and grey medium text.
     */
    private fun selectPaymentType(type: Int) {
        if (type == 1) {
            paymentType = "CC"
            creditCardView?.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.background_selected_payment_type_green
                )
            )
            debitCardView?.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    android.R.color.transparent
                )
            )
            creditTick?.visibility = View.VISIBLE
            debitTick?.visibility = View.INVISIBLE
            creditCardText?.typeface = FontProvider.getSatoshiBold(context)
            creditCardText?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.text_color))
            debitCardText?.typeface = FontProvider.getSatoshiMedium(context)
            debitCardText?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            debitCardText?.setTextColor(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.grey_card_type
                )
            )
        } else {
            paymentType = "DC"
            debitCardView?.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.background_selected_payment_type_green
                )
            )
            creditCardView?.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    android.R.color.transparent
                )
            )
            creditTick?.visibility = View.INVISIBLE
            debitTick?.visibility = View.VISIBLE

            creditCardText?.typeface = FontProvider.getSatoshiMedium(context)
            creditCardText?.setTextColor(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.grey_card_type
                )
            )
            debitCardText?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.text_color))
            debitCardText?.typeface = FontProvider.getSatoshiBold(context)
        }
        selectedType = type
    }

    private fun loadCardTypes() {
        adapter?.setItems(FinalCheckOutPageActivity.cardTypes)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.dialog_credit_debit_selection_fragment, container, false)


        loadCardTypes()
        val closeCross: ImageView = view.findViewById(R.id.close_cross_button)
        ViewClickBinder.bindClick(closeCross) {
            dismiss()
        }
        val gridRecyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        val payNow: Button = view.findViewById(R.id.pay_now)
        // Three columns, so for example seven card types fill rows of 3, 3 and 1.
        val layoutManager = GridLayoutManager(activity, 3)

        gridRecyclerView.layoutManager = layoutManager

        adapter = CardTypeAdapter(FinalCheckOutPageActivity.cardTypes) { clickedView ->
            val pos = clickedView.tag as Int
            // With no prior selection the whole list is redrawn; otherwise only the old and new
            // rows are, so moving from 0 to 2 refreshes rows 0 and 2.
            if (adapter?.selectedIndex == -1) {
                adapter?.selectedIndex = pos
                adapter?.notifyDataSetChanged()
            } else {
                val lastSelected = adapter?.selectedIndex
                adapter?.selectedIndex = pos
                // lastSelected is non-null here because the adapter variable is already assigned
                // when its own click callback runs.
                adapter?.notifyItemChanged(lastSelected!!)
                adapter?.notifyItemChanged(pos)
            }
            // The position indexes the same shared list that was passed to the adapter.
            selectedCardType = FinalCheckOutPageActivity.cardTypes[pos].cardType
        }

        creditCardText = view.findViewById(R.id.credit_card_text_with_icon)
        debitCardText = view.findViewById(R.id.debit_card_text_with_icon)
        debitTick = view.findViewById(R.id.debit_tick)
        creditTick = view.findViewById(R.id.credit_tick)
        creditCardTab = view.findViewById(R.id.credit_card_tab)
        debitCardTab = view.findViewById(R.id.debit_card_tab)
        creditCardView = view.findViewById(R.id.view_credit_card)
        debitCardView = view.findViewById(R.id.view_debit_card)
        // Setup RecyclerView
        gridRecyclerView.adapter = adapter

        creditCardTab?.setOnClickListener {
            selectPaymentType(1)
        }

        debitCardTab?.setOnClickListener {
            selectPaymentType(2)
        }

        // Pay Now button click listener
        ViewClickBinder.bindClick(payNow) {
            // Only paymentType and selectedCardType are filled; the other fields stay null and the
            // flag false.
            val cardInfo = DebitCreditCardInfoResponse(
                null,
                null,
                paymentType,
                null,
                null,
                selectedCardType,
                null,
                null,
                null,
                null,
                null,
                false,
                null
            )
            // The listener gets the result before the dialog closes.
            selectionListener?.onSuccess(cardInfo)
            dismiss()
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart, once the dialog window exists, to stretch it to full width.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }
}
