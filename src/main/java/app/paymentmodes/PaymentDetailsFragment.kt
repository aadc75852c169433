/*
 * Shows a checkout form with two collapsible sections, payment details and contact details, filled
 * from a PaymentDetailsModel passed in through the fragment arguments. onCreate reads the model,
 * then onCreateView inflates the layout, binds the views and click handlers, and fills the fields.
 * Any field whose incoming value is "NA" is enabled for typing and checked on every edit, which
 * sets one of three validity flags and swaps its background. Pressing continue copies the typed
 * values into the same model object and hands it to the hosting checkout activity when all three
 * flags hold; otherwise it shakes each field that fails its check.
 */
package app.paymentmodes

import android.animation.ValueAnimator
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.api.ContactDetailsViewModel
import app.util.ViewClickBinder
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.activity.CheckoutPaymentInformationActivity
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel

/**
 * The host must be a CheckoutPaymentInformationActivity, because onCreateView and
 * onContinueClicked cast activity to that type to call back into it.
 */
class PaymentDetailsFragment : Fragment() {

    private lateinit var viewModel: ContactDetailsViewModel
    /**
     * The instance read in onCreate is the one edited by onContinueClicked and passed on to the
     * activity.
     */
    private var paymentDetails: PaymentDetailsModel? = null
    private var paymentDetailsButton: TextView? = null
    private var paymentDetailsTitle: TextView? = null
    private var paymentDetailsForm: ConstraintLayout? = null
    private var paymentArrowBottom: ImageView? = null
    private var contactArrowBottom: ImageView? = null
    private var contactDetailsButton: TextView? = null
    private var contactTitle: TextView? = null
    private var contactDetailsForm: ConstraintLayout? = null
    private var clientCodeEditText: EditText? = null
    private var fullNameEditText: EditText? = null
    private var amountEditText: EditText? = null
    private var emailEditText: EditText? = null
    private var phoneEditText: EditText? = null
    private var amountInr: TextView? = null
    private var clientName: TextView? = null
    private var continueButton: Button? = null
    /**
     * All three flags start true, so a field that arrived with a real value and is never validated
     * counts as valid. Only fields that arrived as "NA" can turn their flag false.
     */
    private var emailValid = true
    private var mobileValid = true
    private var nameValid = true

    companion object Factory {
        @JvmStatic
        fun newInstance(paymentDetails: PaymentDetailsModel?): PaymentDetailsFragment {
            val bundle = Bundle()
            bundle.putParcelable("client_details", paymentDetails)
            val fragment = PaymentDetailsFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Must run before populateFields, which writes into these views. In each section, the header
     * button expands the section and the title collapses it again.
     */
    private fun bindViews(root: View) {
        paymentDetailsButton = root.findViewById(R.id.payment_details_button)
        paymentDetailsForm = root.findViewById(R.id.payment_details_form)
        paymentDetailsTitle = root.findViewById(R.id.payment_details_title)
        paymentArrowBottom = root.findViewById(R.id.payment_arrow_bottom)
        contactArrowBottom = root.findViewById(R.id.contact_arrow_bottom)
        contactDetailsButton = root.findViewById(R.id.contact_details_button)
        contactTitle = root.findViewById(R.id.contact_title)
        contactDetailsForm = root.findViewById(R.id.contact_details_form)
        continueButton = root.findViewById(R.id.continue_button)
        clientCodeEditText = root.findViewById(R.id.client_code_edittext)
        fullNameEditText = root.findViewById(R.id.full_name_edittext)
        amountEditText = root.findViewById(R.id.amount_edittext)
        amountInr = root.findViewById(R.id.amount_inr)
        clientName = root.findViewById(R.id.client_name)
        emailEditText = root.findViewById(R.id.email_edittext)
        phoneEditText = root.findViewById(R.id.phone_edittext)
        paymentDetailsButton?.setOnClickListener { expandPaymentDetails(it) }
        paymentDetailsTitle?.setOnClickListener { collapsePaymentDetails(it) }
        contactDetailsButton?.setOnClickListener { expandContactDetails(it) }
        contactTitle?.setOnClickListener { collapseContactDetails(it) }
        continueButton?.setOnClickListener { onContinueClicked(it) }
    }


    private fun shakeField(view: EditText?) {
        // The keyframes swing the field 20 px either side of its resting place and end at 0, so
        // after 500 ms it is back where it started.
        val shakeAnimation = ValueAnimator.ofFloat(-20f, 0f, 20f, 0f, -20f, 0f, 20f, 0f)
        shakeAnimation.addUpdateListener {
            val transition = it.animatedValue as Float
            view?.translationX = transition
        }
        shakeAnimation.duration = 500
        shakeAnimation.interpolator = AccelerateDecelerateInterpolator()
        shakeAnimation.start()
    }

    /**
     * Each field is left as supplied unless its value is "NA". Watchers are attached only to the
     * fields opened for entry, so supplied fields never change a flag.
     */
    private fun populateFields(paymentDetails: PaymentDetailsModel?) {
        clientCodeEditText?.setText("${paymentDetails?.clientCode}")
        amountEditText?.setText("${paymentDetails?.requestAmount}")
        // A null payerEmail does not equal "NA" under Kotlin's nullable equals, so it takes the
        // else branch.
        if (paymentDetails?.payerEmail.equals("NA")) {
            emailEditText?.isEnabled = true
            emailEditText?.hint = getString(R.string.enter_email_id)
            // The check runs once on the current, still-empty text, so the flag and background are
            // set before the user types anything.
            validateEmail(emailEditText?.text)
            emailEditText?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                    validateEmail(p0)
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    // Collapse the expanded payment details section once the user starts typing
                    if (paymentDetailsButton?.visibility == View.GONE) {
                        paymentDetailsTitle?.performClick()
                    }
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            })
        } else {
            emailEditText?.setText(paymentDetails?.payerEmail)
        }
        if (paymentDetails?.payerMobNumber.equals("NA")) {
            phoneEditText?.isEnabled = true
            phoneEditText?.hint = getString(R.string.enter_mobile_number)
            validateMobile(phoneEditText?.text)
            phoneEditText?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                    validateMobile(p0)
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    // Collapse the expanded payment details section once the user starts typing
                    if (paymentDetailsButton?.visibility == View.GONE) {
                        paymentDetailsTitle?.performClick()
                    }
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            })
        } else {
            phoneEditText?.setText(paymentDetails?.payerMobNumber)
        }
        // Unlike email and phone, the name is trimmed and compared ignoring case, so " na " also
        // opens the field for entry.
        if (paymentDetails?.payerName?.trim().equals("NA", true)) {
            fullNameEditText?.isEnabled = true
            fullNameEditText?.hint = getString(R.string.enter_name)
            validateName(fullNameEditText?.text)
            fullNameEditText?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                    validateName(p0)
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            })
        } else {
            fullNameEditText?.setText(paymentDetails?.payerName)
        }
        // The amount is shown both in the editable field and in this label.
        amountInr?.setText("${paymentDetails?.requestAmount}")
    }

    /**
     * The flag and the background are always updated together, and onContinueClicked relies on
     * that flag.
     */
    private fun validateEmail(email: Editable?) {
        if (!ViewClickBinder.isValidEmail(email)) {
            emailValid = false
            setErrorBackground(emailEditText)
        } else {
            emailValid = true
            setNormalBackground(emailEditText)
        }
    }

    private fun validateName(name: Editable?) {
        // Names shorter than 5 characters fail, and spaces count. For example, "abcd" (4) fails
        // and "ab cd" (5) passes.
        if (name?.toString()?.length!! < 5) {
            nameValid = false
            setErrorBackground(fullNameEditText)
        } else {
            nameValid = true
            setNormalBackground(fullNameEditText)
        }
    }

    private fun validateMobile(mobile: Editable?) {
        if (!ViewClickBinder.isValidMobile(mobile)) {
            mobileValid = false
            setErrorBackground(phoneEditText)
        } else {
            mobileValid = true
            setNormalBackground(phoneEditText)
        }
    }

    /**
     * Setting a background resource can reset the padding to the drawable's own, so margin_10_dp
     * is applied again on all four sides. The padding step is skipped while the fragment has no
     * context.
     */
    private fun setErrorBackground(view: EditText?) {
        view?.setBackgroundResource(R.drawable.background_rectangle_border_white_fill_red)
        context?.resources?.getDimension(R.dimen.margin_10_dp)?.toInt()?.also {
            view?.setPadding(it, it, it, it)
        }
    }

    private fun setNormalBackground(view: EditText?) {
        view?.setBackgroundResource(R.drawable.background_rectangle_border_white_fill)
        context?.resources?.getDimension(R.dimen.margin_10_dp)?.toInt()?.also {
            view?.setPadding(it, it, it, it)
        }
    }

    /**
     * Hiding paymentDetailsButton is the signal the email and phone watchers test to see whether
     * this section is open.
     */
    private fun expandPaymentDetails(v: View) {
        paymentDetailsButton?.visibility = View.GONE
        paymentDetailsForm?.visibility = View.VISIBLE
        paymentArrowBottom?.visibility = View.GONE
    }

    /**
     * Clicking the title reverses expandPaymentDetails. The email and phone watchers trigger this
     * through performClick to close the section.
     */
    private fun collapsePaymentDetails(v: View) {
        paymentDetailsButton?.visibility = View.VISIBLE
        paymentDetailsForm?.visibility = View.GONE
        paymentArrowBottom?.visibility = View.VISIBLE
    }

    /**
     * Same pattern as the payment section, but nothing else reads the contact section's state.
     */
    private fun expandContactDetails(v: View) {
        contactDetailsButton?.visibility = View.GONE
        contactDetailsForm?.visibility = View.VISIBLE
        contactArrowBottom?.visibility = View.GONE
    }

    private fun collapseContactDetails(v: View) {
        contactDetailsButton?.visibility = View.VISIBLE
        contactDetailsForm?.visibility = View.GONE
        contactArrowBottom?.visibility = View.VISIBLE
    }

    private fun onContinueClicked(v: View) {
        // Only fields that arrived as "NA" (the ones enabled for entry) are overwritten with the
        // typed text, on every press. Supplied values always pass through unchanged.
        if (emailEditText?.isEnabled == true) {
            this.paymentDetails?.payerEmail = "${emailEditText?.text}"
        }
        if (phoneEditText?.isEnabled == true) {
            this.paymentDetails?.payerMobNumber = "${phoneEditText?.text}"
        }
        if (fullNameEditText?.isEnabled == true) {
            this.paymentDetails?.payerName = "${fullNameEditText?.text}"
        }
        // The gate reads the stored flags and does not re-check the text. Each flag was last set
        // by its watcher, or left true for supplied fields.
        if (emailValid && mobileValid && nameValid) {
            (activity as CheckoutPaymentInformationActivity).onPaymentDetailsSubmitted(this.paymentDetails)
        } else {
            // These checks run on the current text of every field, enabled or not. So a supplied
            // value that fails a check also shakes, even though it never cleared its flag.
            if (!ViewClickBinder.isValidEmail("${emailEditText?.text}")) {
                shakeField(emailEditText)
            }
            if (!ViewClickBinder.isValidMobile("${phoneEditText?.text}")) {
                shakeField(phoneEditText)
            }
            // Uses the same 5-character rule as validateName, applied here to the field's text.
            if ("${fullNameEditText?.text}".length < 5) {
                shakeField(fullNameEditText)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments are read here, before onCreateView, so populateFields has the model ready.
        paymentDetails = arguments?.getParcelable("client_details")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root: View = inflater.inflate(R.layout.fragment_contact_details, container, false)
        // The ViewModel is scoped to this fragment, so it outlives view re-creation but not the
        // fragment.
        viewModel = ViewModelProvider(this).get(ContactDetailsViewModel::class.java)
        bindViews(root)
        // The order matters: views must be bound before fields are filled, and the activity gets
        // the root only after both steps.
        populateFields(paymentDetails)
        (activity as CheckoutPaymentInformationActivity).initUI(root)
        (activity as CheckoutPaymentInformationActivity).onDetailsViewCreated()
        // Called only after initUI has received the root, so onDetailsViewCreated sees a filled
        // form.
        return root
    }
}
