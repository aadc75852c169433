/*
 * Shows a full-screen payment success screen with the client code, the amount and the transaction
 * time from a TransactionResponsesModel, along with a one-shot Lottie animation and a receipt
 * button. The button hands control back through the caller's SelectionCallback. onCreate sets the
 * custom style and closes a recreated instance that lacks its callback, and onStart sizes the
 * window and calls onPaymentCompleted.
 */
package dialog

import android.animation.Animator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.callback.SelectionCallback
import com.airbnb.lottie.LottieAnimationView
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel

class PaymentSuccessDialogFragment(
    val callback: SelectionCallback?,
    private val transactionResponse: TransactionResponsesModel?
) :
    DialogFragment() {

    /** The fragment manager's way to recreate the dialog. */
    constructor() : this(null, null)

    private var receiptButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setStyle(STYLE_NORMAL, R.style.CustomDialog);

        super.onCreate(savedInstanceState)
        // Recreated by the fragment manager after a rotation or a restore, the dialog has lost its
        // caller's callback, so it closes.
        if (callback == null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_payment_success, container, false)
        receiptButton = view.findViewById(R.id.get_reciept)
        receiptButton?.setOnClickListener { onReceiptClicked(it) }
        val amountTo = view.findViewById<TextView>(R.id.amount_paid_to)
        // The client code is formatted into the amount_paid string resource.
        amountTo.text = getString(R.string.amount_paid, transactionResponse?.clientCode)
        val amountPaid = view.findViewById<TextView>(R.id.amount)
        amountPaid.text = transactionResponse?.amount
        val dateTime = view.findViewById<TextView>(R.id.datetime)
        dateTime.text = transactionResponse?.transDate

        val lottieAnim = view.findViewById<LottieAnimationView>(R.id.lottie_main)
        lottieAnim.setAnimation("success_lottie.json")
        // Plays once at normal speed; when it ends, the listener parks it at 70% of its length.
        lottieAnim.repeatCount = 0
        lottieAnim.speed = 1f
        lottieAnim.playAnimation()

        lottieAnim.addAnimatorListener(PaymentSuccessAnimationListener(lottieAnim))
        return view
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Runs on every onStart, not only the first, and acts on a SabPaisaActivity constructed
        // right here rather than on the hosting activity.
        SabPaisaActivity().onPaymentCompleted()
    }

    private fun onReceiptClicked(it: View?) {
        // A receipt click only reports onSelected; closing the dialog is left to the caller.
        callback?.onSelected()
    }

    /**
     * Only onAnimationEnd acts, moving the finished animation to the 70% point.
     */
    private class PaymentSuccessAnimationListener(val animationView: LottieAnimationView?) :
        Animator.AnimatorListener {
        override fun onAnimationStart(p0: Animator) {
        }

        override fun onAnimationEnd(p0: Animator) {
            animationView?.progress = 0.7f
        }

        override fun onAnimationCancel(p0: Animator) {
        }

        override fun onAnimationRepeat(p0: Animator) {
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(
            transactionResponsesModel: TransactionResponsesModel?,
            callback: SelectionCallback
        ): PaymentSuccessDialogFragment {
            // newInstance takes the response first and the callback second, the reverse of the
            // constructor, so the arguments are swapped here.
            return PaymentSuccessDialogFragment(callback, transactionResponsesModel)
        }
    }
}
