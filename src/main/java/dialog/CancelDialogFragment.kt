/*
 * Shows a cancel confirmation dialog inflated from cancel_layout, with a yes and a no button.
 * Views are bound in onCreateView before listeners are attached. Yes dismisses and then reports
 * onConfirm to the caller's SelectionCallback, while no only dismisses. A dialog rebuilt without a
 * callback closes itself in onCreate.
 */
package dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import app.callback.SelectionCallback
import com.sabpaisa.gateway.android.sdk.R

class CancelDialogFragment(private val iSelectionCallBack: SelectionCallback?) : DialogFragment() {

    /** The fragment manager's way to recreate the dialog. */
    constructor() : this(null)

    companion object {
        @JvmStatic
        fun newInstance(iSelectionCallBack: SelectionCallback): CancelDialogFragment {
            return CancelDialogFragment(iSelectionCallBack)
        }
    }

    private var yesButton: Button? = null
    private var noButton: Button? = null


    private fun bindClickListeners() {
        yesButton?.setOnClickListener {
            yesButton?.setBackgroundResource(R.drawable.ellipse_button_paynow)
            // Dismiss runs before the callback, so onConfirm is reached with the dialog already
            // closing.
            dismiss()
            iSelectionCallBack?.onConfirm()
        }

        noButton?.setOnClickListener {
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the fragment manager after a rotation or a restore, the dialog has lost its
        // caller's callback, so it closes.
        if (iSelectionCallBack == null) dismiss()
    }

    private fun bindViews(view: View) {
        yesButton = view.findViewById(R.id.yes_button)
        noButton = view.findViewById(R.id.no_button)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.cancel_layout, container, false)
        bindViews(view)
        bindClickListeners()
        return view
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog window exists by then; it widens the dialog to full
        // screen width.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }
}
