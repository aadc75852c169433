/*
 * Shows a title and a message in a dialog whose single OK button closes it and then notifies the
 * caller's SelectionCallback. The view is inflated in onCreateView, bindViews looks up its
 * widgets, and only then does bindData fill and wire them. That order must hold, or the null-safe
 * calls quietly do nothing.
 */
package dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.callback.SelectionCallback
import com.sabpaisa.gateway.android.sdk.R

class InfoDialogFragment(
    private val callback: SelectionCallback?,
    private val title: String,
    private val message: String,
    private val isError: Boolean
) : DialogFragment() {

    /** The fragment manager's way to recreate the dialog. */
    constructor() : this(null, "", "", false)

    private var titleText: TextView? = null
    private var descriptionText: TextView? = null
    private var okButton: Button? = null


    private fun bindData() {
        okButton?.setOnClickListener { onOkClicked(it) }

        titleText?.text = title
        descriptionText?.text = message
    }

    /**
     * Dismisses before calling onSelected, so the callback runs with the dialog already on its way
     * out; a null callback, as after recreation, makes the click only close the dialog.
     */
    private fun onOkClicked(it: View) {
        dismiss()
        callback?.onSelected()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the fragment manager after a rotation or a restore, the dialog has lost its
        // caller's callback, so it closes.
        if (callback == null) dismiss()
    }

    private fun bindViews(view: View) {
        titleText = view.findViewById(R.id.title_text)
        descriptionText = view.findViewById(R.id.description)
        okButton = view.findViewById(R.id.ok_button)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(
            R.layout.generic_information_layout,
            container, false
        )
        bindViews(view)
        bindData()
        return view
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog to the screen's width while its height follows the content.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    companion object {
        @JvmStatic
        fun newInstance(
            callback: SelectionCallback,
            title: String,
            message: String,
            isError: Boolean
        ): InfoDialogFragment {
            return InfoDialogFragment(callback, title, message, isError)
        }
    }
}
