package com.sabpaisa.gateway.android.sdk.activity

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.content.Intent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.api.PaymentViewModel
import app.callback.SelectionCallback
import app.creditcard.CashAcceptFragment
import app.creditcard.CreditCardFragment
import app.creditcard.NetBankingSearchFragment
import app.creditcard.QrCodeFragment
import app.creditcard.UpiFragment
import app.creditcard.WalletFragment
import app.util.AppLogger
import app.util.BankLogoLoader
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.SabPaisaGateway
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.CardTypeModel
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import dialog.CancelDialogFragment
import dialog.NetBankingRedirectDialogFragment
import java.math.BigDecimal

/**
 * One pay mode's page: the amount to pay, the mode's fragment in a scroll view and, once the mode is
 * submitted, the bank page. The page reaching the callback URL ends the payment with 902 (success)
 * or 903 (failure) back to the checkout.
 */
class FinalCheckOutPageActivity : SabPaisaActivity() {

    private var paymentDetails: PaymentDetailsModel? = null
    private var paymentMode = 0
    private var amountView: TextView? = null
    private var scrollView: ScrollView? = null
    private var paymentContainer: FrameLayout? = null
    private var bankPage: WebView? = null
    private var resultDelivered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout_final_page)
        // Without this extra, paymentDetails is null and showPayable shows nothing and returns
        // false.
        paymentDetails = intent.getParcelableExtra(EXTRA_PAYMENT_DETAILS)
        paymentMode = intent.getIntExtra(EXTRA_PAYMENT_MODE, 0)
        amountView = findViewById(R.id.final_amount)
        scrollView = findViewById(R.id.final_scroll_view)
        paymentContainer = findViewById(R.id.payment_container)
        bankPage = findViewById(R.id.bank_page_webview)
        // Runs on every creation so the amount is shown again after recreation; the mode fragment
        // is added only the first time.
        selectPayMode(paymentMode)
        if (savedInstanceState == null) {
            modeFragment(paymentMode)?.let {
                supportFragmentManager.beginTransaction().replace(R.id.payment_container, it).commit()
            }
        }
    }

    /**
     * Any other id adds no fragment, and the page shows only the amount.
     */
    private fun modeFragment(mode: Int): Fragment? = when (mode) {
        2 -> CreditCardFragment.newInstance(paymentDetails)
        3 -> NetBankingSearchFragment.newInstance(paymentDetails)
        4 -> CashAcceptFragment.newInstance(paymentDetails)
        6 -> UpiFragment.newInstance(paymentDetails)
        7 -> WalletFragment.newInstance(paymentDetails)
        8 -> QrCodeFragment.newInstance(paymentDetails)
        else -> null
    }

    /**
     * ViewModelProvider returns the same instance for this activity across calls and configuration
     * changes.
     */
    fun getViewModel(): PaymentViewModel = ViewModelProvider(this).get(PaymentViewModel::class.java)

    fun getAmountView(): TextView? = amountView

    fun getScrollView(): ScrollView? = scrollView

    fun getPaymentContainer(): FrameLayout? = paymentContainer

    /** The pay mode [paymodeId] is chosen (a card's type): the amount takes its fee. */
    fun selectPayMode(paymodeId: Int) {
        // The first mapping with this paymodeId is used; with none, the amount is the request
        // amount alone.
        showPayable(paymentDetails?.activeMapping?.firstOrNull { it.paymode?.paymodeId == paymodeId })
    }

    /** No pay mode is chosen: the amount is the request amount alone. */
    fun clearSelectedPayMode() {
        showPayable(null)
    }

    /** May [mapping] be paid: a fee slab covers the amount. The amount shown takes its fee. */
    fun canProceed(mapping: ActiveMapping): Boolean = showPayable(mapping)

    /** Shows the amount to pay with [mapping]'s fee; false when none of its slabs covers the amount. */
    private fun showPayable(mapping: ActiveMapping?): Boolean {
        val details = paymentDetails ?: return false
        val requestAmount = details.requestAmount ?: 0.0
        // Same rule as the checkout: bounds are inclusive and the last covering slab wins.
        val slab = mapping?.feeList?.lastOrNull { requestAmount >= it.slabFloor && requestAmount <= it.slabCeiling }
        // payableAmount lives in the companion, so every page shares it and the last computation
        // overwrites it; getPayableAmount and getTotal read that value.
        payableAmount = if (mapping != null && slab != null) BankLogoLoader.calculateFee(slab, details, mapping)
        else BigDecimal(requestAmount.toString())
        amountView?.text = CheckoutPaymentInformationActivity.formatAmount(
            payableAmount.add(BigDecimal((details.donationAmount ?: 0.0).toString()))
        )
        // False both for a null mapping and for a mapping with no covering slab.
        return slab != null
    }

    /**
     * Opens the bank page of a submitted pay mode (net banking tells the user of the redirect
     * first). The page's client watches for the callback URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun openBankPage(bankUrl: String?, paymodeId: Int, mapping: ActiveMapping?) {
        // A null or empty URL leaves the mode's page as it is.
        if (bankUrl.isNullOrEmpty()) return
        // The redirect dialog only informs; the bank page loads behind it all the same.
        if (paymodeId == 3 && !supportFragmentManager.isStateSaved) {
            NetBankingRedirectDialogFragment.newInstance(paymentDetails, mapping)
                .show(supportFragmentManager, "netbanking_redirect")
        }
        val page = bankPage ?: return
        scrollView?.visibility = View.GONE
        page.visibility = View.VISIBLE
        // The bank page runs with JavaScript and DOM storage enabled.
        page.settings.javaScriptEnabled = true
        page.settings.domStorageEnabled = true
        page.webViewClient = BankPageClient()
        page.loadUrl(bankUrl)
    }

    /**
     * Every hook checks the URL, so the result is caught by whichever hook sees the callback
     * first; resultDelivered keeps it to one.
     */
    private inner class BankPageClient : WebViewClient() {
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = handleBankPageUrl(url)

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
            handleBankPageUrl(request?.url.toString())

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            url?.let { handleBankPageUrl(it) }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            url?.let { handleBankPageUrl(it) }
        }
    }

    /** True when [url] is the callback URL, whose result then ends the payment. */
    private fun handleBankPageUrl(url: String): Boolean {
        AppLogger.logWebView("URl: $url")
        // Matched as a prefix, because the callback URL's query carries the result.
        if (!url.startsWith(SabPaisaGateway.getCallbackUrl())) return false
        // Still returns true, so the WebView does not load the callback page again after it has
        // been handled.
        if (resultDelivered) return true
        resultDelivered = true
        // A null response, when no result can be read, ends as a failure with one made from the
        // payment details.
        val response = BankLogoLoader.parseTransactionResponse(url, this)
        val intent = Intent().putExtra(EXTRA_TRANSACTION_RESPONSE, response)
        if (response != null && STATUS_SUCCESS.equals(response.status, true)) {
            complete(this, RESULT_SUCCESS, intent, response)
        } else {
            handlePaymentFailure(this, paymentDetails, response)
        }
        return true
    }

    /** Leaving the pay mode asks first; yes returns to the pay modes. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (supportFragmentManager.isStateSaved) return
        CancelDialogFragment.newInstance(object : SelectionCallback {
            // Finishing without a result sends RESULT_CANCELED, which the checkout ignores, so the
            // pay modes stay open.
            override fun onConfirm() = finish()
            override fun onSelected() {}
            override fun onCancelled() {}
        }).show(supportFragmentManager, "cancel")
    }

    /**
     * These values live as long as the process and are shared by every instance of this page.
     */
    companion object Amounts {
        const val EXTRA_PAYMENT_DETAILS = "client_details"
        const val EXTRA_PAYMENT_MODE = "payment_mode"

        /** The card brands fetched for the card page. */
        val cardTypes = ArrayList<CardTypeModel>()

        /** The amount to pay with the chosen pay mode's fee, without the donation. */
        private var payableAmount: BigDecimal = BigDecimal.ZERO

        fun getPayableAmount(): BigDecimal = payableAmount

        fun getTotal(): Double = payableAmount.toDouble()
    }
}
