/*
 * Shows a QR-code payment screen inside the checkout activity. It reads a PaymentDetailsModel from
 * its arguments, keeps only the active mappings whose paymode id is 8, and lists them in a
 * four-column grid. Tapping a grid item, the generate layout or the animation submits one mapping
 * through the activity's view model. A successful response with a non-empty bank URL is loaded
 * into a WebView. Each finished page, or a forced check ten seconds after loading if no page has
 * finished, has its HTML scanned for a base64 image, which is decoded and shown as the QR code,
 * while a callback URL ends the activity with a result.
 */
package app.creditcard

import adapters.WalletAdapter
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.ResultCallback
import app.util.AppLogger
import app.util.BankLogoLoader
import com.airbnb.lottie.LottieAnimationView
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.SabPaisaGateway
import com.sabpaisa.gateway.android.sdk.activity.BaseActivity
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import java.util.stream.Collectors

class QrCodeFragment : Fragment() {

    private var adapter: WalletAdapter? = null
    private var paymentDetails: PaymentDetailsModel? = null
    private var webView: WebView? = null
    /**
     * Set by onPageFinished and read by forceLoadUrl, so the delayed check only runs while no page
     * has finished. Nothing resets it to false, so after the first finished page every later
     * forced check is skipped.
     */
    private var pageFinished = false

    private var titleText: TextView? = null
    private var loadingAnimation: LottieAnimationView? = null
    private var cancelButton: Button? = null
    private var recyclerView: RecyclerView? = null
    private var qrLayout: ConstraintLayout? = null
    /**
     * Replaced in setupMappings. onItemClicked indexes it by grid position, and the generate and
     * animation clicks use index 0, so those clicks expect at least one mapping to survive
     * filtering.
     */
    private var activeMappings: ArrayList<ActiveMapping> = ArrayList()
    private var upiImage: ImageView? = null

    companion object {
        @JvmStatic
        fun newInstance(paymentDetailsModel: PaymentDetailsModel?): QrCodeFragment {
            return QrCodeFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("client_details", paymentDetailsModel)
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

    /**
     * initViews must run before setupMappings, because setupMappings attaches listeners and the
     * adapter to the view fields that initViews fills.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_qr, container, false)
        initViews(view)
        setupMappings(paymentDetails)
        return view
    }

    private fun initViews(view: View) {
        recyclerView = view.findViewById(R.id.recycler_view)
        qrLayout = view.findViewById(R.id.generate_qr_code_layout)
        titleText = view.findViewById(R.id.qr_code_generating_title)
        loadingAnimation = view.findViewById(R.id.lottie_main)
        cancelButton = view.findViewById(R.id.cancel)
        webView = view.findViewById(R.id.webviewqr)
        upiImage = view.findViewById(R.id.loading_upi)
        // The animation is only configured here; playback starts in onGenerateClicked, beginning
        // from progress 0.3.
        loadingAnimation?.setAnimation("qrcode_lottie.json")
        loadingAnimation?.repeatCount = 100
        loadingAnimation?.speed = 1F
        loadingAnimation?.progress = 0.3f
    }

    private fun setupMappings(paymentDetailsModel: PaymentDetailsModel?) {
        cancelButton?.setOnClickListener { cancelPayment(it) }
        // On API 24 and above the stream path filters with PaymodeFilter. The else branch applies
        // the same null checks and paymode id 8 test by hand, so both branches keep the same
        // mappings.
        activeMappings = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            paymentDetailsModel?.activeMapping?.stream()
                ?.filter { PaymodeFilter.instance(it) }
                ?.collect(Collectors.toList()) as ArrayList<ActiveMapping>
        } else {
            val list = ArrayList<ActiveMapping>()
            paymentDetailsModel?.activeMapping!!.forEach { item ->
                if (item?.paymode != null
                    && item.paymode?.paymodeId != null
                    && item.paymode?.paymodeId == 8) {
                    list.add(item)
                }
            }
            list
        }
        // The adapter passes back the clicked view, and onItemClicked reads the grid position from
        // that view's tag.
        adapter = WalletAdapter(activeMappings) { onItemClicked(it) }
        recyclerView?.layoutManager = GridLayoutManager(activity, 4)
        recyclerView?.adapter = adapter
        qrLayout?.setOnClickListener { onGenerateClicked(it) }
        loadingAnimation?.setOnClickListener { onAnimationClicked(it) }
    }

    private fun cancelPayment(view: View) {
        (activity as FinalCheckOutPageActivity).onBackPressed()
    }

    private fun onItemClicked(view: View) {
        // The tag must convert to an integer position. For example, a tag of 2 becomes "2", then
        // 2, which selects activeMappings[2].
        val position = view.tag.toString().toInt()
        submitMapping(activeMappings[position])
    }

    /**
     * Always submits the first mapping, then changes the title and starts the animation. The
     * animation click submits the same mapping without touching the title.
     */
    private fun onGenerateClicked(view: View) {
        submitMapping(activeMappings[0])
        titleText?.text = context?.getString(R.string.generating_qr_code)
        loadingAnimation?.playAnimation()
    }

    private fun onAnimationClicked(view: View) {
        submitMapping(activeMappings[0])
    }

    private fun submitMapping(mapping: ActiveMapping) {
        // The grid is hidden and the title shown before any request, even when paymentDetails is
        // null and nothing is sent.
        titleText?.visibility = View.VISIBLE
        recyclerView?.visibility = View.GONE

        // A request is sent only when paymentDetails is non-null and the view model builds a
        // request from it.
        paymentDetails?.let { details ->
            val payViewModel = (activity as FinalCheckOutPageActivity).getViewModel()
            val request = payViewModel?.buildCreditCardRequest(details, mapping)

            request?.let {
                (activity as FinalCheckOutPageActivity).getViewModel()?.confirmBqrTransaction(it,
                    object : ResultCallback<CreditCardResponse> {
                        override fun onSuccess(response: CreditCardResponse) {
                            // Only a non-empty bankUrl starts the WebView. A success with a null
                            // or empty URL leaves the screen unchanged.
                            if (response.bankUrl != null && response.bankUrl!!.isNotEmpty()) {
                                loadBankUrl(response.bankUrl!!)
                            }
                        }

                        // The animation is paused in both cases. A non-empty message is shown as
                        // an alert; otherwise the activity's payment-failure handler runs.
                        override fun onFailure(message: String?, t: Throwable?) {
                            loadingAnimation?.pauseAnimation()
                            if (message != null && message.isNotEmpty()) {
                                (activity as SabPaisaActivity).showAlert("Error", message, false)
                            } else {
                                (activity as? SabPaisaActivity)?.handlePaymentFailure(activity!!, paymentDetails, null)
                            }
                        }
                    })
            }
        }
    }

    /**
     * The settings are applied on every call, before the URL loads. JavaScript, DOM storage and
     * script-opened windows are enabled so the bank page can run its scripts.
     */
    fun loadBankUrl(bankUrl: String) {
        webView?.settings?.apply {
            javaScriptEnabled = true
            builtInZoomControls = true
            loadsImagesAutomatically = true
            setSupportZoom(true)
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }

        // Both overloads load the requested URL into this same WebView and return true, so
        // navigation stays inside the fragment. The deprecated overload covers platform versions
        // that only call the string form.
        webView?.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                AppLogger.logWebView("URl: $url")
                view.loadUrl(url)
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                AppLogger.logWebView("URl: ${request?.url}")
                view?.loadUrl(request?.url.toString())
                return true
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                AppLogger.logWebView("Load Resource: $url")
            }

            // Every finished page goes to handlePageUrl, which both looks for the QR image and
            // checks for the callback URL.
            override fun onPageFinished(view: WebView?, url: String) {
                pageFinished = true
                AppLogger.logWebView("ON Page Finished: $url")
                handlePageUrl(view, url)
            }
        }
        // The ten-second timer starts right after loadUrl, so it counts from the moment loading
        // begins.
        webView?.loadUrl(bankUrl)
        scheduleForcedUrlLoad()
    }

    fun handlePageUrl(view: WebView?, url: String) {
        try {
            // Pulls the base64-encoded QR image out of the page markup
            view?.evaluateJavascript("document.documentElement.outerHTML") { html ->
                AppLogger.logWebView("Evaluating Javascript: $url")
                val imageStateMinified = html.replace("\\u003C", "<")

                if (imageStateMinified.contains("base64,")) {
                    val responseSplitOne = imageStateMinified.split("base64,")
                    // Takes the text after the first "base64," up to the next double-quote
                    // character, so only the first embedded base64 image is used.
                    val imageData = responseSplitOne[1].split("\"")[0]
                    AppLogger.logDebug("HTMl...........$imageData", false)
                    upiImage?.let { showQrImage(it, imageData) }
                }
            }

            // This check runs right away, while the script callback above returns later, so the
            // result can be handled before image extraction finishes.
            if (url.contains(SabPaisaGateway.getCallbackUrl())) {
                val response = BankLogoLoader.parseTransactionResponse(url, activity as FinalCheckOutPageActivity)
                val intent = Intent()
                intent.putExtra(BaseActivity.EXTRA_TRANSACTION_RESPONSE, response)
                when {
                    // With a null response, the expression becomes null.equals(status), which is
                    // false for a non-null status constant, so a null response falls through to
                    // the failure branch.
                    response?.status.equals(BaseActivity.STATUS_FAILED) -> {
                        (activity as FinalCheckOutPageActivity).setResult(BaseActivity.RESULT_FAILURE, intent)
                        (activity as FinalCheckOutPageActivity).finish()
                    }
                    response?.status.equals(BaseActivity.STATUS_SUCCESS) -> {
                        val checkoutActivity = activity as FinalCheckOutPageActivity
                        if (response != null) {
                            checkoutActivity.complete(
                                checkoutActivity,
                                BaseActivity.RESULT_SUCCESS,
                                intent,
                                response
                            )
                        }
                    }
                    else -> {
                        (activity as FinalCheckOutPageActivity).setResult(BaseActivity.RESULT_FAILURE, intent)
                        (activity as FinalCheckOutPageActivity).finish()
                    }
                }
            }
        } catch (exception: Exception) {
            // Only exceptions from this synchronous part are caught and printed. The script
            // callback runs later, outside this try.
            exception.printStackTrace()
        }
    }

    /**
     * An empty string is skipped. Otherwise, the decoded bitmap replaces the loading state: the
     * animation and the generate layout become invisible, the layout is disabled and shrunk to a
     * height of 10, and the title changes.
     */
    private fun showQrImage(imageView: ImageView, base64String: String) {
        if (base64String.isNotEmpty()) {
            val imageBytes: ByteArray = Base64.decode(base64String, Base64.DEFAULT)
            // BitmapFactory returns null when the bytes are not an image, and then the ImageView
            // is cleared.
            val qrBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            imageView.setImageBitmap(qrBitmap)
            loadingAnimation?.alpha = 0F
            upiImage?.visibility = View.VISIBLE
            upiImage?.alpha = 1F
            qrLayout?.alpha = 0F
            qrLayout?.isEnabled = false
            qrLayout?.layoutParams?.height = 10
            titleText?.text = "Scan QR Code"
        }
    }

    // Inspects the page anyway if it has not finished loading after 10 seconds
    private fun scheduleForcedUrlLoad() {
        // Posting to the main looper keeps forceLoadUrl and its WebView calls on the UI thread.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({ forceLoadUrl() }, 10000L)
    }

    private fun forceLoadUrl() {
        if (!pageFinished) {
            // "Force url" lets image extraction run on whatever the WebView currently holds; as a
            // URL it only matters for the callback check.
            handlePageUrl(webView, "Force url")
        }
    }

    /**
     * A function object with one shared instance, used as the stream predicate. It accepts a
     * mapping only when the mapping, its paymode and the paymode id are all non-null and the id
     * equals 8.
     */
    internal class PaymodeFilter private constructor() :
        (ActiveMapping?) -> Boolean {
        override fun invoke(mapping: ActiveMapping?): Boolean {
            return mapping != null
                && mapping.paymode != null
                && mapping.paymode!!.paymodeId != null
                && mapping.paymode!!.paymodeId == 8
        }

        companion object {
            val instance = PaymodeFilter()
        }
    }

}
