/*
 * Shows a full-screen payment failure screen that plays a one-shot Lottie animation and offers a
 * try-again button wired to the caller's SelectionCallback. onCreate applies the custom dialog
 * style before the base call and closes a recreated instance that has no callback. onCreateView
 * then builds the view and starts the animation.
 */
package dialog

import android.animation.Animator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import app.callback.SelectionCallback
import com.airbnb.lottie.LottieAnimationView
import com.sabpaisa.gateway.android.sdk.R

class PaymentErrorDialogFragment(
    private val callback: SelectionCallback?
) : DialogFragment() {

    /** The fragment manager's way to recreate the dialog. */
    constructor() : this(null)

    private var tryAgainButton: Button? = null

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
        val view = inflater.inflate(R.layout.dialog_payment_error, container, false)
        tryAgainButton = view.findViewById(R.id.try_again)

        // Try again only reports onSelected; the dialog stays open until the caller dismisses it.
        tryAgainButton?.setOnClickListener { onTryAgainClicked(it) }

        val lottieAnim = view.findViewById<LottieAnimationView>(R.id.lottie_main)
        lottieAnim.setAnimation("faliure_lottie.json")
        // Zero repeats at normal speed means the animation plays through exactly once.
        lottieAnim.repeatCount = 0
        lottieAnim.speed = 1f
        lottieAnim.playAnimation()

        // When that single play ends, the listener moves the animation to 70% of its length, and
        // that frame stays on screen.
        lottieAnim.addAnimatorListener(PaymentErrorAnimationListener(lottieAnim))
        return view
    }

    private fun onTryAgainClicked(it: View?) {
        callback?.onSelected()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Only the end event acts; the other three callbacks are left empty.
     */
    private class PaymentErrorAnimationListener(val animationView: LottieAnimationView?) :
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
        fun newInstance(callback: SelectionCallback): PaymentErrorDialogFragment {
            return PaymentErrorDialogFragment(callback)
        }
    }
}
