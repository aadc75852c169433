/*
 * Collects a card number, holder name, expiry and CVV, checks them as the user types, and turns
 * the pay button on or off from the result of isFormValid. A change to the card number schedules
 * binRunnable on a main-thread handler; it looks up card info by the number's leading digits, and
 * processCardInfo maps the card type and brand codes to one of the merchant's active pay modes,
 * highlights the credit or debit tab and shows a brand icon. A pay click takes one of three paths:
 * submit at once when the number was verified, look the card up again and submit, or ask the host
 * activity to verify the number, whose answer returns through onSuccess. The paths share
 * activeMapping, cardFound, binVerified, cardBrandCode and lastRequest. The host activity must be
 * the checkout activity, because the fragment casts to it throughout.
 */
package app.creditcard

import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.callback.CardInfoCallback
import app.callback.ResultCallback
import app.ui.CardSelectionListener
import app.ui.FontProvider
import app.ui.OnExpDateCompleteListener
import app.util.AppLogger
import app.util.BankLogoLoader
import app.util.CardExpiryValidator
import com.google.gson.Gson
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity
import com.sabpaisa.gateway.android.sdk.activity.SabPaisaActivity
import com.sabpaisa.gateway.android.sdk.customcomponents.SatoshiCreditCardEditText
import com.sabpaisa.gateway.android.sdk.customcomponents.SatoshiExpDateEditText
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.sabpaisa.gateway.android.sdk.models.CardBean
import com.sabpaisa.gateway.android.sdk.models.CardBrands
import com.sabpaisa.gateway.android.sdk.models.CardTypeModel
import com.sabpaisa.gateway.android.sdk.models.CreditCardRequest
import com.sabpaisa.gateway.android.sdk.models.CreditCardResponse
import com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoRequest
import com.sabpaisa.gateway.android.sdk.models.DebitCreditCardInfoResponse
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * Card entry page; the host activity reports the result of a number check back through
 * CardInfoCallback.onSuccess.
 */
class CreditCardFragment : Fragment(), CardInfoCallback {
    /**
     * Read from the fragment arguments in onCreate; it stays null when no arguments were set.
     */
    private var paymentDetails: PaymentDetailsModel? = null
    private var payNowButton: Button? = null
    private var cardBrandImage: ImageView? = null
    /**
     * Set to true only in onSuccess and reset to false whenever the card number changes; while
     * true, the pay click submits directly and fetchCardInfo makes no lookup.
     */
    private var binVerified = false

    /**
     * Starts at false, and only the card-number check can raise it to true; the expiry,
     * error-text, CVV and name checks can only lower it again. It also paints each field red or
     * white as a side effect. Example: "1234 5678 9012 3456" (19 chars) with no performance flag,
     * expiry "07/29" that the validator accepts, CVV "123" and name "Al" returns true.
     */
    fun isFormValid():Boolean {
        var isValid = false
        // A full entry is 19 characters, e.g. four groups of four digits with three spaces, or 18
        // for a 15-digit American Express number (starting 34 or 37). The number is sent with
        // spaces removed.
        val cardNumber = cardNumberEditText?.text.toString()
        if(cardNumber.length != 19 && !(cardNumber.length == 18 && (cardNumber.startsWith("34") || cardNumber.startsWith("37")))){
            performanceView?.visibility = View.GONE
        }else {
            // A null mapping or a null flag counts as off. A mapping whose performance flag is
            // true shows the performance view and keeps the form invalid, whatever else is typed.
            if(activeMapping?.paymode?.performanceFlag != true){
                performanceView?.visibility = View.GONE
                isValid = true
            }else {
                // show performance view; the card is not valid yet
                performanceView?.visibility = View.VISIBLE
            }
        }

        // CVV and name are checked only once the expiry has text. With an empty expiry the method
        // returns false and leaves those fields unmarked.
        if((expDateEditText?.text?.length ?: 0) > 0) {
            // Only the five-character MM/YY form is parsed: "07/29" splits into "07" and "29",
            // which reach the validator as 7 and 29. Any other non-empty length is marked as an
            // error.
            if (expDateEditText?.text?.length  == 5){
                markFieldValid(expDateEditText)
                val monthYearList = expDateEditText?.text.toString().split("/")
                val monthStr = monthYearList[0]
                val yearStr = monthYearList[1]
                // A visible error message (an unsupported card type from processCardInfo) makes
                // the form invalid even when every field is correct.
                if(errorText?.visibility == View.VISIBLE){
                    isValid = false
                }
                if (expDateEditText?.text.toString().isNotEmpty() && !CardExpiryValidator.isValidExpiry(
                        monthStr.toInt(),
                        yearStr.toInt()
                    )
                ) {
                    markFieldError(expDateEditText)
                    isValid = false
                }else{
                    markFieldValid(expDateEditText)
                }



                // An empty CVV makes the form invalid without a red border, so the field is not
                // flagged before the user reaches it. Otherwise it must be exactly 3 characters.
                if ( cvvEditText?.text.toString().isNotEmpty()){
                    if (cvvEditText?.text.toString().length  != 3){
                        markFieldError(cvvEditText)
                        isValid = false
                    }else{
                        markFieldValid(cvvEditText)
                    }
                }else{
                    isValid = false
                }
                // The name is measured after trimming and needs at least 2 characters; an empty or
                // blank name is marked red.
                if ( cardNameEditText?.text.toString().trim().isNotEmpty()){
                    if (cardNameEditText?.text.toString().trim().length  < 2){
                        markFieldError(cardNameEditText)
                        isValid = false
                    }else{
                        markFieldValid(cardNameEditText)
                    }
                }else {
                    markFieldError(cardNameEditText)
                    isValid = false
                }
            }else {
                markFieldError(expDateEditText)
                isValid = false
            }

        }else {
            isValid = false
            if((expDateEditText?.text?.length ?: 0) > 0){
                markFieldError(expDateEditText)
            }

        }

        return isValid
    }

    /**
     * Holds the unsupported-card-type message. Its visibility feeds isFormValid, and onConfirm
     * hides it again.
     */
    private var errorText: TextView? = null
    private var tabLayout: ConstraintLayout? = null
    private var creditCardTab: TextView? = null
    private var debitCardTab: TextView? = null
    private var cvvImage: ImageView? = null
    private var cancelButton: Button? = null
    private var cardNameEditText: EditText? = null
    private var cardNumberEditText: SatoshiCreditCardEditText? = null
    private var cvvEditText: EditText? = null
    private var expDateEditText: SatoshiExpDateEditText? = null
    private var performanceView: LinearLayoutCompat? = null
    /**
     * Stored by showCardBrandIcon and handed to startCardAuth when a pay click finds no known
     * card.
     */
    private var lastRequest: CreditCardRequest? = null
    /**
     * Set by showCardBrandIcon when the brand matches a known icon, and by onSuccess. It decides
     * whether a pay click looks the card up again or starts number verification.
     */
    private var cardFound = false
    private var cardHolderName: String? = null

    /**
     * Setting a background drawable can replace a view's padding, so the 10 dp dimension is
     * applied again on all four sides. Without a context the padding step is skipped.
     */
    private fun markFieldValid(field: EditText?) {
        field?.setBackgroundResource(R.drawable.background_rectangle_border_white_fill)
        val margin = context?.resources?.getDimension(R.dimen.margin_10_dp)?.toInt()
        if (margin != null) {
            field?.setPadding(margin,margin,margin,margin)
        }
    }

    /**
     * Same padding step as markFieldValid, but with the red-bordered background.
     */
    private fun markFieldError(field: EditText?) {
        field?.setBackgroundResource(R.drawable.background_rectangle_border_white_fill_red)
        val margin = context?.resources?.getDimension(R.dimen.margin_10_dp)?.toInt()
        if (margin != null) {
            field?.setPadding(margin,margin,margin,margin)
        }
    }

    /**
     * The details come from the bundle that newInstance builds under ARG_CLIENT_DETAILS.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paymentDetails = it.getParcelable(ARG_CLIENT_DETAILS)
        }
    }

    /**
     * The tab labels and indicator bars below are restyled by selectPaymentType and reset by
     * clearCardTypeSelection.
     */
    private var creditCardTextWithIcon: TextView ?= null
    private var debitCardTextWithIcon: TextView ?= null
    private var creditCardIndicator: View? = null
    private var debitCardIndicator: View? = null
    /**
     * bindViews must run before bindListeners, because the listeners attach to the views it finds.
     * The tabs are then reset to neutral, and the card brands are fetched so that processCardInfo
     * can check brand codes against them.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_creditcard, container, false)
        bindViews(view)

        bindListeners(paymentDetails)
        clearCardTypeSelection()
        fetchCardBrands()
        return view
    }

    /**
     * Removing binRunnable here stops a lookup posted during typing from reaching views or
     * requireContext after the view is destroyed.
     */
    override fun onDestroyView() {
        // A lookup still waiting for the typing pause must not run once the page is gone.
        handler.removeCallbacks(binRunnable)
        super.onDestroyView()
    }

    /**
     * The result goes to CardBrandsCallback, which refills the shared cardTypes list rather than
     * touching this fragment.
     */
    private fun fetchCardBrands() {
        val viewModel = (activity as FinalCheckOutPageActivity).getViewModel()
        viewModel?.fetchCardBrands(CardBrandsCallback())
    }
    /**
     * Finds every view and wires field focus order, validation and scroll-on-touch behaviour.
     */
    private fun bindViews(view: View) {
        payNowButton = view.findViewById(R.id.pay_now)
        // The button starts disabled and half-transparent until validation enables it.
        disablePayButton()
        cardNameEditText = view.findViewById(R.id.credit_card_name)
        cvvEditText = view.findViewById(R.id.credit_card_cvv)
        expDateEditText = view.findViewById(R.id.credit_card_month)
        errorText = view.findViewById(R.id.valid_card_error)
        tabLayout = view.findViewById(R.id.tab_view)
        creditCardTab = view.findViewById(R.id.credit_card_tab)
        debitCardTab = view.findViewById(R.id.debit_card_tab)
        cvvImage = view.findViewById(R.id.cvc_cvv_image)
        cancelButton = view.findViewById(R.id.cancel)
        performanceView = view.findViewById(R.id.performance_view)
        creditCardTextWithIcon = view.findViewById(R.id.credit_card_text_with_icon)
        debitCardTextWithIcon = view.findViewById(R.id.debit_card_text_with_icon)
        creditCardIndicator = view.findViewById(R.id.view_credit_card)
        debitCardIndicator = view.findViewById(R.id.view_debit_card)

        // card number used to fetch the card brand
        cardNumberEditText = view.findViewById(R.id.credit_card_number)
        cardBrandImage = view.findViewById(R.id.bincode_api_imageview)
        // The `!!` needs the layout to contain the name field; when the number is complete, focus
        // moves to the name.
        cardNumberEditText?.setRequestFocusItem(cardNameEditText!!)
        // When the expiry is complete, focus moves to the CVV and the pay button state is
        // recomputed.
        expDateEditText?.setNextFocusField(cvvEditText!!, object : OnExpDateCompleteListener {
            override fun onComplete() {
                if (isFormValid()) {
                    enablePayButton()
                } else {
                    disablePayButton()
                }
            }
        })
        cardNumberEditText?.setCardSelectionListener(object : CardSelectionListener {

            override fun onCardSelected(card: String) {
                // A changed number may be another card, so a card type chosen by the user no
                // longer holds and the number is looked up again.
                binVerified = false
                // Fewer than 6 characters is too short for a number lookup, so the checkout pay
                // mode and tab highlight are cleared. Otherwise the lookup is posted to run after
                // delayMillis, which is 2000 ms.
                if(card.length < 6){
                    (activity as FinalCheckOutPageActivity).clearSelectedPayMode()
                    clearCardTypeSelection()
                }else{
                    handler.postDelayed(binRunnable, delayMillis)
                }
            }

            // Hiding the error first means an earlier unsupported-type message no longer blocks
            // isFormValid.
            override fun onConfirm() {
                errorText?.visibility = View.GONE
                if (isFormValid()) {
                    enablePayButton()
                } else {
                    disablePayButton()
                }
            }

        })
        // Kept across watcher calls. The setText inside afterTextChanged runs the watcher again,
        // and that second pass reads these values to put the cursor back just after the collapsed
        // space.
        var isSpaceFound = false
        var spaceIndex = -1
        cardNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Strips leading spaces and then rechecks the form. " Al B" becomes "Al B": a leading
            // space sets spaceCount to 1, and every later character, spaces included, is copied. A
            // name that does not start with a space breaks out at the first character and is left
            // unchanged.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // drop leading spaces
                var spaceCount = 0
                var str = ""
                var isAlphabetFound = false
                for (c in s.toString().toCharArray()){
                    if (c == ' ' && !isAlphabetFound){
                        spaceCount = 1
                    }else{
                        if (spaceCount == 1){
                            isAlphabetFound = true
                            str = "$str$c"
                        }else{
                            break
                        }
                    }
                }
                // setText runs this watcher again on the stripped text; that pass finds no leading
                // space and makes no further change.
                if (spaceCount == 1){
                    cardNameEditText?.setText(str)
                }
                if (isFormValid()) {
                    enablePayButton()
                } else {
                    disablePayButton()
                }
            }

            // Repeats the replacement until no double space is left. "A    B" becomes "A  B" and
            // then "A B", with spaceIndex 1 from the last pass; the setText pass that follows
            // places the cursor at index 2, just after the kept space.
            override fun afterTextChanged(s: Editable?) {
                // collapse double spaces and restore the cursor position
                var str = s.toString()
                var isFound = false
                while (str.contains("  ")){
                    isFound = true
                    spaceIndex = str.indexOf("  ")
                    str = str.replace("  "," ")
                }
                if(isFound) {
                    isSpaceFound = true
                    cardNameEditText?.setText(str)
                }else{
                    if (isSpaceFound && spaceIndex != -1){
                        cardNameEditText?.setSelection(spaceIndex + 1)
                    }
                    isSpaceFound = false
                    spaceIndex = -1

                }
            }

        })
        // Touching a field scrolls the host scroll view to a label's y position plus a fixed pixel
        // offset: 100 for the number, 200 for the name, and 50 past the pay button for expiry and
        // CVV. The `!!` needs that view to exist inside the scroll view.
        cardNumberEditText?.onUserInteraction {
            val checkoutActivity = activity as FinalCheckOutPageActivity
            val scrollView = checkoutActivity.getScrollView()
            if (scrollView != null) {
                val y = checkoutActivity.getScrollView()?.findViewById<TextView>(R.id.enter_card_details)?.y
                scrollView.smoothScrollTo(0, (y!! + 100f).toInt())
            }
        }
        cardNameEditText?.onUserInteraction {
            val checkoutActivity = activity as FinalCheckOutPageActivity
            val scrollView = checkoutActivity.getScrollView()
            if (scrollView != null) {
                val y = checkoutActivity.getScrollView()?.findViewById<TextView>(R.id.exp_date)?.y
                scrollView.smoothScrollTo(0, (y!! + 200f).toInt())
            }
        }
        expDateEditText?.onUserInteraction {
            val checkoutActivity = activity as FinalCheckOutPageActivity
            val scrollView = checkoutActivity.getScrollView()
            if (scrollView != null) {
                val y = checkoutActivity.getScrollView()?.findViewById<Button>(R.id.pay_now)?.y
                scrollView.smoothScrollTo(0, (y!! + 50f).toInt())
            }
        }
        cvvEditText?.onUserInteraction {
            val checkoutActivity = activity as FinalCheckOutPageActivity
            val scrollView = checkoutActivity.getScrollView()
            if (scrollView != null) {
                val y = checkoutActivity.getScrollView()?.findViewById<Button>(R.id.pay_now)?.y
                scrollView.smoothScrollTo(0, (y!! + 50f).toInt())
            }
        }
        // Focus gained through the keyboard scrolls the same way as touching the name field, but
        // skips the scroll when the expiry label is not found.
        cardNameEditText?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val checkoutActivity = activity as FinalCheckOutPageActivity
                val expDateLabel = checkoutActivity.getScrollView()?.findViewById<TextView>(R.id.exp_date)
                if (expDateLabel != null) {
                    val position = (expDateLabel.y + 200f).toInt()
                    checkoutActivity.getScrollView()?.smoothScrollTo(0, position)
                }
            }
        }
    }

    /**
     * Filled from the verification response in onSuccess and written as the card type on the
     * verified pay path.
     */
    private var cardBrandCode: String = ""

    /**
     * Needs the expiry text to contain a slash, or index 1 is out of range, and needs a non-null
     * donation amount. The amount is the payable amount plus the donation, rounded to two places:
     * 99.5 + 10.257 = 109.757, ×100 = 10975.7, rounded to 10976, giving 109.76.
     */
    private fun buildCardRequest(paymentDetails: PaymentDetailsModel): CreditCardRequest {
        val monthYearList = expDateEditText?.text.toString().split("/")
        val monthStr = monthYearList[0]
        val yearStr = monthYearList[1]

        val totalPayable = FinalCheckOutPageActivity.getPayableAmount().toDouble() + this.paymentDetails?.donationAmount!!
        val requestAmount = (totalPayable * 100).roundToInt() / 100.0
        // The size is read from the system resources, so it covers the whole display, not the app
        // window.
        val width = Resources.getSystem().displayMetrics.widthPixels
        val height = Resources.getSystem().displayMetrics.heightPixels
        // Arguments are positional and must match the constructor order. The card number loses its
        // spaces, and each card field passes through the sanitizer with newlines removed. The last
        // string looks like "English|NA|2400|1080|Asia/Kolkata", that is height before width, then
        // the time zone id.
        return CreditCardRequest(
            paymentDetails.clientId?.toLong(),
            requestAmount,
            null,
            paymentDetails.clientTxnid,
            paymentDetails.clientName,
            paymentDetails.clientCode,
            paymentDetails.requestAmount,
            paymentDetails.payerEmail,
            paymentDetails.payerMobNumber,
            paymentDetails.amountType,
            null,
            null,
            SabPaisaActivity.deviceInfo.deviceId,
            "Android",
            CardBean(
                BankLogoLoader.sanitize(
                    cardNumberEditText?.text.toString().replace(" ","")
                )?.replace("\n", ""),
                BankLogoLoader.sanitize(cardNameEditText?.text.toString())?.replace("\n", ""),
                BankLogoLoader.sanitize(cvvEditText?.text.toString())?.replace(
                    "\n",
                    ""
                ),
                cardHolderName,
                BankLogoLoader.sanitize(monthStr)?.replace("\n", ""),
                BankLogoLoader.sanitize(yearStr)?.replace("\n", "")
            ),
            false,
            paymentDetails.donationAmount,
            "English|NA|$height|$width|${TimeZone.getDefault().id}"
        )
    }


    /**
     * Formats the proceed label with an empty amount, so a disabled button shows no price.
     */
    private fun disablePayButton(){
        payNowButton?.alpha = 0.5f
        payNowButton?.isEnabled = false
        payNowButton?.text = String.format(getString(R.string.proceed),"")
    }



    private var paymentType = 1  // 1 --> Credit Card
    // 0 --> Debit Card


                    private fun selectPaymentType(type: Int) {
                        // With 14 or fewer characters in the number, the highlight is cleared and
                        // paymentType is left as it was. A type of 1 selects the credit tab; any
                        // other value selects the debit tab.
                        if(cardNumberEditText?.text?.length!! <= 14 ){
                            clearCardTypeSelection();
                            return;
                        }
                        // The chosen side gets the green indicator, the tick icon, the normal text
                        // colour and the bold font. The other side gets a transparent indicator,
                        // grey text, the medium font and no icon.
                        if (type == 1) {
                            // Select Credit Card
                            creditCardIndicator?.setBackgroundColor(
                                ContextCompat.getColor(requireContext(), R.color.background_selected_payment_type_green)
                            )
                            debitCardIndicator?.setBackgroundColor(
                                ContextCompat.getColor(requireContext(), android.R.color.transparent)
                            )

                            creditCardTextWithIcon?.setCompoundDrawablesWithIntrinsicBounds(
                                ContextCompat.getDrawable(requireContext(), R.drawable.ic_selected_blue_tick_drawable),
                                null, null, null
                            )

                            creditCardTextWithIcon?.setTextColor(
                                ContextCompat.getColor(requireContext(), R.color.text_color)
                            )
                            creditCardTextWithIcon?.setTypeface(FontProvider.getSatoshiBold(context))

                            debitCardTextWithIcon?.setTextColor(
                                ContextCompat.getColor(requireContext(), R.color.grey_disabled)
                            )
                            debitCardTextWithIcon?.setTypeface(FontProvider.getSatoshiMedium(context))
                            debitCardTextWithIcon?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

                        } else {
                            // Select Debit Card
                            debitCardIndicator?.setBackgroundColor(
                                ContextCompat.getColor(requireContext(), R.color.background_selected_payment_type_green)
                            )
                            creditCardIndicator?.setBackgroundColor(
                                ContextCompat.getColor(requireContext(), android.R.color.transparent)
                            )

                            debitCardTextWithIcon?.setCompoundDrawablesWithIntrinsicBounds(
                                ContextCompat.getDrawable(requireContext(), R.drawable.ic_selected_blue_tick_drawable),
                                null, null, null
                            )

                            creditCardTextWithIcon?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

                            creditCardTextWithIcon?.setTextColor(
                                ContextCompat.getColor(requireContext(), R.color.grey_disabled)
                            )

                            creditCardTextWithIcon?.setTypeface(FontProvider.getSatoshiMedium(context))


                            debitCardTextWithIcon?.setTextColor(
                                ContextCompat.getColor(requireContext(), R.color.text_color)
                            )
                            debitCardTextWithIcon?.setTypeface(FontProvider.getSatoshiBold(context))
                        }



                        paymentType = type
                    }

    /**
     * With null payment details no click listener is set, so the pay button does nothing when
     * pressed.
     */
    private fun bindListeners(paymentDetails: PaymentDetailsModel?) {

        cancelButton?.setOnClickListener {
            (activity as FinalCheckOutPageActivity).onBackPressed()
        }
        // Each CVV keystroke recomputes the pay button state.
        cvvEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (isFormValid()) {
                    enablePayButton()
                } else {
                    disablePayButton()
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // Turns the error text red while the CVV is empty; `activity!!` needs the fragment
                // to be attached.
                errorText?.setTextColor(ContextCompat.getColor(activity!!, if (s != null && s.isEmpty()) R.color.red else R.color.sabpaisa_text_color_bold))
            }

        })
        cvvImage?.setOnClickListener {
            (activity as SabPaisaActivity).showCvvInfo()
        }
        if (paymentDetails != null) {
            // A verified number is submitted with the active mapping's pay mode and endpoint, the
            // update flag set, and the stored brand code as card type. cardFound is also true
            // after onSuccess, so the next block runs too, but fetchCardInfo makes no lookup while
            // binVerified holds.
            payNowButton?.setOnClickListener {
                if (binVerified){
                    if (isFormValid()) {
                        val activity = (activity as SabPaisaActivity)
                        activity.showProgress()

                        val creditCardRequest: CreditCardRequest = buildCardRequest(paymentDetails)
                        creditCardRequest.payMode = activeMapping?.paymode
                        creditCardRequest.endPoint = activeMapping?.endpoint
                        creditCardRequest.binUpdateFlag = true
                        creditCardRequest.cardBean?.cardType = cardBrandCode
                        submitPayment(creditCardRequest, activeMapping)
                    }else{
                        return@setOnClickListener
                    }
                }
                // A card whose brand icon matched is looked up again with proceed set to true, and
                // processCardInfo then submits it.
                if (cardFound){
                    if (isFormValid()) {
                        val activity = (activity as SabPaisaActivity)
                        activity.showProgress()
                        val creditCardRequest: CreditCardRequest = buildCardRequest(paymentDetails)
                        fetchCardInfo(paymentDetails,creditCardRequest,true)
                    }else{
                        return@setOnClickListener
                    }

                }else {
                    // Asks the host activity to verify the number. A successful answer comes back
                    // through onSuccess, which sets binVerified for the next click.
                    startCardAuth(lastRequest)
                }
            }

        }
    }

    /**
     * Sends the number as typed, spaces included, with this fragment as the callback.
     */
    private fun startCardAuth(creditCardRequest: CreditCardRequest?) {
        val activity = (activity as SabPaisaActivity)
        activity.verifyCardBin(cardNumberEditText?.text.toString(), this)
    }

    /**
     * The label shows a currency symbol and the checkout activity's amount text in parentheses.
     */
    private fun enablePayButton() {
        payNowButton?.alpha = 1f
        payNowButton?.isEnabled = true
        payNowButton?.text = String.format(getString(R.string.proceed),
            "(${"\u20B9". plus((activity as FinalCheckOutPageActivity).getAmountView()?.text)})")
    }

    /**
     * The progress indicator is hidden in every callback. On success the bank page opens only for
     * a non-empty bank URL, and the `!!` needs the request to carry a pay mode. On failure, a
     * handled exception and an alert for a non-empty message can both occur.
     */
    private fun submitPayment(creditCardRequest: CreditCardRequest, activeMapping: ActiveMapping?){
        val viewModel = (activity as FinalCheckOutPageActivity).getViewModel()
        viewModel?.submitCreditCardPayment(creditCardRequest, object : ResultCallback<CreditCardResponse> {
            override fun onSuccess(result: CreditCardResponse) {
                if (result.bankUrl != null && result.bankUrl!!.isNotEmpty()) {
                    (activity as FinalCheckOutPageActivity).openBankPage(result.bankUrl, creditCardRequest.payMode?.paymodeId!!, activeMapping)
                }


                (activity as SabPaisaActivity).hideProgress()
            }

            override fun onFailure(value: String?, exception: Throwable?) {
                if (exception != null){
                    (activity as SabPaisaActivity).handleError(activity!!, exception)
                }
                if(value != null && value.isNotEmpty()) {
                    (activity as SabPaisaActivity).showAlert("Error", value, false)
                }


                (activity as SabPaisaActivity).hideProgress()
            }

        })
    }

    /**
     * With proceed false, the lookup only updates the tab, icon and button state. With proceed
     * true, processCardInfo goes on to submit the request it is given.
     */
    private fun fetchCardInfo(paymentDetails: PaymentDetailsModel?,creditCardRequest: CreditCardRequest?, chekandProceed: Boolean){
        // Once a BIN is verified, no further lookups are made until the number changes.
        if (!binVerified){
            val viewModel = (activity as FinalCheckOutPageActivity).getViewModel()
            viewModel?.fetchDebitCardInfo(DebitCreditCardInfoRequest(
                cardNumberEditText?.text.toString().replace(" ",""),
                false
            ),object : ResultCallback<DebitCreditCardInfoResponse> {
                override fun onSuccess(result: DebitCreditCardInfoResponse) {
                    // The whole response is serialized with Gson and written to the debug log.
                    val data = Gson().toJson(result)
                    AppLogger.logDebug(data, true)
                    processCardInfo(result,paymentDetails, chekandProceed,creditCardRequest)
                }

                // A failure with an exception always goes to error handling. Without one, a
                // message is shown only when proceeding; proceeding without a message falls back
                // to number verification, and a background lookup just refreshes the button.
                override fun onFailure(value: String?, exception: Throwable?) {
                    (activity as SabPaisaActivity).hideProgress()
                    if (exception != null){
                        (activity as SabPaisaActivity).handleError(activity!!, exception)
                    }else {
                        if (value != null && chekandProceed) {
                            (activity as SabPaisaActivity).showAlert("Error", value, false)
                        } else if (chekandProceed) {
                            startCardAuth(creditCardRequest)
                        } else {
                            if (isFormValid()) {
                                enablePayButton()
                            } else {
                                disablePayButton()
                            }
                        }
                    }
                }

            })
        }
    }

    /**
     * The argument key connects newInstance with onCreate.
     */
    companion object {
        private const val ARG_CLIENT_DETAILS = "client_details"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         */
        @JvmStatic
        fun newInstance(paymentDetails: PaymentDetailsModel?) =
            CreditCardFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_CLIENT_DETAILS, paymentDetails)
                }
            }
    }

    /**
     * The brand is compared without regard to case against eight exact names, and a ninth branch
     * matches any brand containing a substring. A match sets the icon and cardFound; anything else
     * hides the icon and clears cardFound.
     */
    private fun showCardBrandIcon(
        cardInfo: DebitCreditCardInfoResponse,
        creditCardRequest: CreditCardRequest?
    ) {
        cardBrandImage?.visibility = View.VISIBLE

        // Set the brand icon
        when {
            cardInfo.card_Brand.equals("visa", true) -> {
                cardBrandImage?.setImageResource(R.drawable.visa)
                cardFound = true
            }
            cardInfo.card_Brand.equals("rupay", true) -> {
                cardBrandImage?.setImageResource(R.drawable.rupay_icon)
                cardFound = true
            }
            cardInfo.card_Brand.equals("amex", true) -> {
                cardBrandImage?.setImageResource(R.drawable.amex_icon)
                cardFound = true
            }
            cardInfo.card_Brand.equals("maestro", true) -> {
                cardBrandImage?.setImageResource(R.drawable.maestro)
                cardFound = true
            }
            cardInfo.card_Brand.equals("mastercard", true) -> {
                cardBrandImage?.setImageResource(R.drawable.mastercard)
                cardFound = true
            }
            cardInfo.card_Brand.equals("discover", true) -> {
                cardBrandImage?.setImageResource(R.drawable.discover)
                cardFound = true
            }
            cardInfo.card_Brand.equals("unionpay", true) -> {
                cardBrandImage?.setImageResource(R.drawable.unionpay)
                cardFound = true
            }
            cardInfo.card_Brand.equals("jcb", true) -> {
                cardBrandImage?.setImageResource(R.drawable.jcb_card)
                cardFound = true
            }
            cardInfo.card_Brand?.contains("star", true) == true -> {
                cardBrandImage?.setImageResource(R.drawable.star_card)
                cardFound = true
            }

            else -> {
                cardFound = false
                cardBrandImage?.visibility = View.GONE
            }
        }

        // Runs only while a context exists. A null brand reaches the loader as the text "null"
        // through toString.
        context?.let { ctx ->
            BankLogoLoader.loadLogo(
                ctx,
                cardBrandImage,
                cardInfo.card_Brand?.lowercase(Locale.getDefault()).toString()
            )
        }

        // Kept for the pay click's fallback to startCardAuth.
        lastRequest = creditCardRequest
    }

    /**
     * binRunnable compares the current time against this value plus delayMillis minus 500 ms.
     */
    private var lastInputTime: Long = 0
    /**
     * Null until a response with a brand arrives, then true when the response's brand code appears
     * in the shared cardTypes list. False forces cardFound off and sets the update flag on a
     * proceeding request.
     */
    private var cardBrandExists: Boolean? = null

    /**
     * Checks the brand against the shared list, chooses a pay mode from the type and brand codes,
     * shows the icon, and submits when chekandProceed is set. The brand check and the not-found
     * early return run only when the response has a brand.
     */
    fun processCardInfo(
        cardInfo: DebitCreditCardInfoResponse,
        paymentDetails: PaymentDetailsModel?,
        chekandProceed: Boolean,
        creditCardRequest: CreditCardRequest?
    ) {

        // Card brand already exists check
        cardInfo.card_Brand?.let { brand ->
            cardBrandExists = FinalCheckOutPageActivity
                .cardTypes
                .any { cardType -> cardType.cardType == cardInfo.card_Brand_Code }
                .also { exists ->
                    AppLogger.logDebug(
                        if (exists) "xyz Exist $brand"
                        else "xyz Not Exists $brand",
                        true
                    )
                }

            // The compare is exact and case-sensitive. On a match the method returns before
            // pay-mode selection, so even a proceeding call submits nothing.
            if (cardInfo.detail.equals("Not found.", false)) {
                cardBrandExists = true
                cardFound = false
                (activity as SabPaisaActivity).hideProgress()
                return
            }
        }

        // Card type eligibility check
        when {

            // Credit card
            cardInfo.card_Type_Code.equals("CC", false) &&
                    !cardInfo.card_Brand_Code.equals("RuPay", false) -> {

                // A credit card with any other brand code maps to pay mode 2. The `!!` needs the
                // mapping list, and only the first matching entry is used; a null active value
                // counts as active.
                val list = paymentDetails?.activeMapping!!
                    .filter { it?.paymode?.paymodeId == 2 }

                // For mappings with ids 1 and 2, the filter keeps the id-2 entry. If that entry is
                // inactive, the message is shown and the return skips the icon and the submission,
                // and the visible error makes isFormValid fail.
                if (list.isNotEmpty() && list[0]?.paymode?.active != false) {
                    errorText?.visibility = View.GONE
                    activeMapping = list[0]
                    selectPaymentType(1)

                    (activity as FinalCheckOutPageActivity).selectPayMode(2)

                } else {
                    errorText?.text = "We cannot process Credit Card."
                    errorText?.visibility = View.VISIBLE
                    return
                }
            }

            // Debit card
            cardInfo.card_Type_Code.equals("DC", false) &&
                    !cardInfo.card_Brand_Code.equals("RuPay", false) -> {

                // A debit card with any other brand code maps to pay mode 1, chosen as in the
                // credit case.
                val list = paymentDetails?.activeMapping!!
                    .filter { it?.paymode?.paymodeId == 1 }

                if (list.isNotEmpty() && list[0]?.paymode?.active != false) {
                    errorText?.visibility = View.GONE
                    activeMapping = list[0]
                    selectPaymentType(0)

                    (activity as FinalCheckOutPageActivity).selectPayMode(1)

                } else {
                    errorText?.text = "We cannot process Debit Card."
                    errorText?.visibility = View.VISIBLE
                    return
                }
            }

            // RuPay debit
            cardInfo.card_Type_Code.equals("DC", false) &&
                    cardInfo.card_Brand_Code.equals("RuPay", false) -> {

                // A debit card with the brand code tested in these branches maps to pay mode 12
                // and highlights the debit tab.
                val list = paymentDetails?.activeMapping!!
                    .filter { it?.paymode?.paymodeId == 12 }

                if (list.isNotEmpty() && list[0]?.paymode?.active != false) {
                    errorText?.visibility = View.GONE
                    activeMapping = list[0]
                    selectPaymentType(0)

                    (activity as FinalCheckOutPageActivity).selectPayMode(12)

                } else {
                    errorText?.text = "We cannot process Rupay Debit Card."
                    errorText?.visibility = View.VISIBLE
                    return
                }
            }

            // RuPay credit
            cardInfo.card_Type_Code.equals("CC", false) &&
                    cardInfo.card_Brand_Code.equals("RuPay", false) -> {

                // A credit card with that brand code maps to pay mode 14 and highlights the credit
                // tab.
                val list = paymentDetails?.activeMapping!!
                    .filter { it?.paymode?.paymodeId == 14 }

                if (list.isNotEmpty() && list[0]?.paymode?.active != false) {
                    errorText?.visibility = View.GONE
                    activeMapping = list[0]
                    selectPaymentType(1)

                    (activity as FinalCheckOutPageActivity).selectPayMode(14)

                } else {
                    errorText?.text = "We cannot process Rupay Credit Card."
                    errorText?.visibility = View.VISIBLE
                    return
                }
            }

            else -> {
                // For any other type code the mapping is cleared and processing continues, so a
                // proceeding request is submitted with a null pay mode.
                activeMapping = null
            }
        }

        // Validate the form and show the brand icon
        isFormValid()

        // Runs after isFormValid, and sets cardFound from whether the icon matched.
        showCardBrandIcon(cardInfo, creditCardRequest)

        // A brand code missing from the shared list overrides an icon match, so the next pay click
        // starts number verification instead.
        if (cardBrandExists == false) {
            cardFound = false
        }

        // Proceed with the payment
        if (chekandProceed) {
            // The pay mode and endpoint come from whatever mapping the when block left, which may
            // be null.
            creditCardRequest?.payMode = activeMapping?.paymode
            creditCardRequest?.endPoint = activeMapping?.endpoint

            if (cardBrandExists == false && creditCardRequest != null) {
                creditCardRequest.binUpdateFlag = true
            }

            creditCardRequest?.let {
                submitPayment(it, activeMapping)
            }
        }
    }


    /**
     * Builds a request with the update flag and runs processCardInfo without submitting; the
     * expiry text must already contain a slash. The assignments that follow run after
     * processCardInfo, so they override any cardFound it cleared, and the button is enabled even
     * when the form is incomplete.
     */
    override fun onSuccess(debitCreditCardInfoResponse: DebitCreditCardInfoResponse) {
        paymentDetails?.let { details ->
            val creditCardRequest: CreditCardRequest = buildCardRequest(details)
            creditCardRequest.binUpdateFlag = true
            processCardInfo(debitCreditCardInfoResponse, details,false,creditCardRequest)
        }
        cardBrandCode = debitCreditCardInfoResponse.card_Brand_Code.toString()
        cardFound = true
        binVerified = true
        enablePayButton()
    }
    /**
     * Chosen by processCardInfo, and read by isFormValid for the performance flag and by both
     * submit paths.
     */
    private var activeMapping: ActiveMapping? = null

    /**
     * Resets both tabs to their neutral look and hides the brand icon. requireContext needs the
     * fragment to be attached.
     */
    fun  clearCardTypeSelection(){
        debitCardIndicator?.setBackgroundColor(
            ContextCompat.getColor(requireContext(), android.R.color.transparent)
        )
        creditCardIndicator?.setBackgroundColor(
            ContextCompat.getColor(requireContext(), android.R.color.transparent)
        )

        debitCardTextWithIcon?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        creditCardTextWithIcon?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        creditCardTextWithIcon?.setTypeface(FontProvider.getSatoshiMedium(context))

        debitCardTextWithIcon?.setTypeface(FontProvider.getSatoshiMedium(context))
        cardBrandImage?.visibility = View.GONE
    }


    /**
     * Bound to the main looper so that binRunnable can read and change views; delayMillis is the
     * typing pause, 2000 ms.
     */
    val handler = Handler(Looper.getMainLooper())
    val delayMillis: Long = 2000

    /**
     * A nested class with no reference to the fragment. On success the shared list is cleared and
     * refilled in response order, each entry holding its index and logo URL; a failure leaves the
     * previous list in place.
     */
    class CardBrandsCallback : ResultCallback<CardBrands> {
        override fun onSuccess(result: CardBrands) {
            val data = Gson().toJson(result)
            AppLogger.logDebug(data, true)
            FinalCheckOutPageActivity.cardTypes.clear()

            result.cardBrands.forEachIndexed { index, cards ->
                FinalCheckOutPageActivity.cardTypes.add(CardTypeModel(cards.card_brand_code, null, null,0,index, cards.logo_url))
            }

        }
        override fun onFailure(value: String?, exception: Throwable?) {}
    }

    /**
     * The length test counts the spaces too: "1234 56" has 7 characters and triggers a background
     * lookup. Shorter text clears cardFound and the tab highlight. Only the last four characters
     * are logged.
     */
    private val binRunnable = Runnable {
        // Call API only if no change in last delayMillis
        if (System.currentTimeMillis() > lastInputTime + delayMillis - 500) {
            AppLogger.logDebug(
                "Card number request: ****${cardNumberEditText?.text.toString().takeLast(4)}",
                true
            )

            if (cardNumberEditText?.text.toString().length > 5) {
                fetchCardInfo(paymentDetails, null,false)
            } else {
                cardFound = false
                clearCardTypeSelection()
            }
        }
    }

}
