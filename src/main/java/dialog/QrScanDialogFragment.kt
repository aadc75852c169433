/*
 * Shows a full-screen dialog with a QR code image decoded from Base64 text and a close cross, and
 * it hands a back press to the caller's SelectionCallback. The QR text, minutes and seconds arrive
 * through the constructor from newInstance. onCreate closes a recreated instance that lacks its
 * callback, and onCreateView decodes the image once into the loading_ui view.
 */
package dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.callback.SelectionCallback
import com.sabpaisa.gateway.android.sdk.R

class QrScanDialogFragment(
    private val qrData: String,
    private var minutes: Int,
    private var seconds: Int,
    val callback: SelectionCallback?
) :
    DialogFragment() {

    /** The fragment manager's way to recreate the dialog. */
    constructor() : this("", 0, 0, null)

    private var timeRemainingText: TextView? = null
    private var totalSeconds: Int = 0
    private var loadingImage: ImageView? = null
    private var closeButton: ImageView? = null

    init {
        totalSeconds = minutes * 60 + seconds
    }

    /**
     * An empty string leaves the image view as the layout set it. Text that is not valid Base64
     * makes Base64.decode throw IllegalArgumentException, and bytes that are not an image give a
     * null bitmap, which clears the view.
     */
    private fun loadQrImage(imageView: ImageView, base64String: String) {
        if (base64String.isNotEmpty()) {
            val imageBytes =
                Base64.decode(base64String, Base64.DEFAULT)
            val decodedImage =
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            imageView.setImageBitmap(decodedImage)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setStyle(STYLE_NORMAL, R.style.CustomDialog);

        super.onCreate(savedInstanceState)
        // Recreated by the fragment manager after a rotation or a restore, the dialog has lost its
        // caller's callback, so it closes.
        if (callback == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back press is reported to the callback instead of closing the dialog
        return object : Dialog(requireActivity(), theme) {
            @SuppressLint("MissingSuperCall")
            override fun onBackPressed() {
                callback?.onCancelled()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.dialog_qrscan_fragment, container, false)
        timeRemainingText = view.findViewById(R.id.time_remaining)
        loadingImage = view.findViewById(R.id.loading_ui)
        closeButton = view.findViewById(R.id.close_cross_button)
        closeButton?.setOnClickListener { onCloseClicked(it) }
        // Throws if the layout has no loading_ui view, since the result is forced non-null.
        loadQrImage(loadingImage!!, qrData)
        return view
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    private fun onCloseClicked(it: View?) {
        // The close cross goes to the host activity's back handling, not to this dialog's
        // onBackPressed override, so onCancelled is not called from here.
        this.activity?.onBackPressed()
    }

    companion object {
        @JvmStatic
        fun newInstance(qrData: String, minutes: Int, seconds: Int, callback: SelectionCallback) =
            QrScanDialogFragment(qrData, minutes, seconds, callback)
    }
}
