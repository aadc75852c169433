package dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import app.callback.SelectionCallback
import com.sabpaisa.gateway.android.sdk.R

class ExternalWebViewDialogFragment(
    private val url: String,
    val callback: SelectionCallback?
) :
    DialogFragment() {

    /** The fragment manager's way to recreate the dialog. */
    constructor() : this("", null)

    private var webView: WebView? = null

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
        val view =
            inflater.inflate(R.layout.dialog_external_webview_fragment, container, false)

        webView = view.findViewById(R.id.external_webview)
        // JavaScript and DOM storage are on for pages that need script and local storage. Overview
        // mode plus a wide viewport fits wide pages to the screen, and zoom stays available.
        webView?.settings?.apply {
            javaScriptEnabled = true
            builtInZoomControls = true
            loadsImagesAutomatically = true
            setSupportZoom(true)
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            // Every resource is fetched from the network, so each open shows the current page.
            cacheMode = WebSettings.LOAD_NO_CACHE
            // Without multiple windows, a link or popup meant for a new window opens in this one,
            // as no WebChromeClient here handles onCreateWindow.
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = true
        }
        webView?.loadUrl(url)
        view.findViewById<ImageView>(R.id.cross_click).setOnClickListener { onCloseClicked(it) }
        return view
    }

    override fun onStart() {
        super.onStart()
        // A transparent window background lets the layout's own background set the visible shape.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    private fun onCloseClicked(it: View?) {
        // Close dismisses directly. Back press only reports to the callback and leaves the dialog
        // open.
        dismiss()
    }

    companion object {
        @JvmStatic
        fun newInstance(url: String, callback: SelectionCallback) =
            ExternalWebViewDialogFragment(url, callback)
    }
}
