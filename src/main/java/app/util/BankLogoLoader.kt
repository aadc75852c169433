package app.util

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.widget.ImageView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.FeeList
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel
import java.math.BigDecimal
import java.math.RoundingMode

object BankLogoLoader {

    /** Bundled logos by lower-case name (UPI apps, card brands). */
    private val logos = mapOf(
        "googlepay" to R.drawable.ic_googlepay_logo,
        "phonepe" to R.drawable.phone_pay_logo,
        "paytm" to R.drawable.paytm_logo,
        "bhim" to R.drawable.ic_bhim_logo,
        "default" to R.drawable.ic_upi,
        "visa" to R.drawable.visa,
        "mastercard" to R.drawable.mastercard,
        "rupay" to R.drawable.rupay_icon,
        "amex" to R.drawable.amex_icon,
        "maestro" to R.drawable.maestro,
        "discover" to R.drawable.discover,
        "unionpay" to R.drawable.unionpay,
        "jcb" to R.drawable.jcb_card
    )

    /**
     * Sets the bundled logo of that name and returns true, or leaves the view and returns false.
     */
    fun load(context: Context, imageView: ImageView?, name: String): Boolean {
        // Keys have no spaces, so "GooglePay" finds a logo but "Google Pay" returns false.
        val logo = logos[name.lowercase()] ?: return false
        imageView?.setImageDrawable(context.getDrawable(logo))
        return true
    }

    /**
     * The found/not-found result is dropped, so a missing name leaves the view as it was.
     */
    fun loadLogo(context: Context, imageView: ImageView?, name: String) {
        load(context, imageView, name)
    }

    /**
     * The amount payable through the mapping, without donations: the request amount, plus the
     * slab's fee and its GST when the mapping forwards the fee to the payer ("Yes").
     */
    fun calculateFee(feeList: FeeList, paymentDetails: PaymentDetailsModel?, mapping: ActiveMapping): BigDecimal {
        // requestAmount must be non-null, because BigDecimal cannot parse the text "null".
        val amount = BigDecimal(paymentDetails?.requestAmount.toString())
        if (!mapping.feeForward.equals("Yes", true)) return amount.setScale(2, RoundingMode.HALF_UP)
        // Going through toString keeps the decimal as written. BigDecimal(0.1) would carry binary
        // error, while BigDecimal("0.1") does not.
        val value = BigDecimal((feeList.feeValue ?: 0.0).toString())
        // Example: amount 1000 with a 2 PERCENTAGE fee gives a fee of 20. GST at 18 adds 3.6, for
        // a total of 1023.60.
        val fee = if (feeList.feeType.equals("PERCENTAGE", true))
            // Dividing by 100 always terminates, so this exact divide never throws.
            amount.multiply(value).divide(BigDecimal(100)) else value
        val gst = fee.multiply(BigDecimal((feeList.gstPercentage ?: 0.0).toString())).divide(BigDecimal(100))
        return amount.add(fee).add(gst).setScale(2, RoundingMode.HALF_UP)
    }

    /** Trims and drops control characters other than line breaks. */
    fun sanitize(value: String?): String? = value?.trim()?.filter { it == '\n' || !it.isISOControl() }

    /**
     * Reads the result that the callback URL carries in its query, one parameter per
     * TransactionResponsesModel property; null when the URL has no query.
     */
    fun parseTransactionResponse(url: String, activity: Activity?): TransactionResponsesModel? {
        val uri = Uri.parse(url)
        // A URL without a query returns null instead of an empty model.
        if (uri.query.isNullOrEmpty()) return null
        val json = JsonObject()
        // When a name repeats, only its first decoded value is kept. Names that match no property
        // are ignored.
        uri.queryParameterNames.forEach { json.addProperty(it, uri.getQueryParameter(it)) }
        return Gson().fromJson(json, TransactionResponsesModel::class.java)
    }
}
