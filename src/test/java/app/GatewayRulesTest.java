/*
 * Runs under Robolectric, so real views, fragment managers and activity results work on the JVM.
 * Inputs are built from lenient Gson JSON (unquoted names, single quotes), which skips
 * constructors and leaves absent fields null. Each test then checks one rule with concrete
 * numbers: the fee total with and without forwarding, card expiry bounds, parsing of the callback
 * URL, and how a UPI app's answer turns into listener calls.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.listener.UpiTransactionListener;
import app.model.TransactionDetails;
import app.model.UpiApp;
import app.util.BankLogoLoader;
import app.util.CardExpiryValidator;

import com.google.gson.Gson;
import com.sabpaisa.gateway.android.sdk.R;
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping;
import com.sabpaisa.gateway.android.sdk.models.FeeList;
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel;
import com.sabpaisa.gateway.android.sdk.models.TransactionResponsesModel;
import com.sabpaisa.gateway.android.sdk.upipaymentmodule.SabPaisaUpiPayment;

import dialog.NetBankingRedirectDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

/** The rules the pay modes rest on: fees, card expiry, the callback URL's result, a UPI app's answer. */
@RunWith(RobolectricTestRunner.class)
public class GatewayRulesTest {

    @Test
    public void feeSlabChoiceAndTotal() {
        Gson gson = new Gson();
        // Only requestAmount and donationAmount are set; every other field of the details stays
        // null.
        PaymentDetailsModel details = gson.fromJson("{requestAmount: 500, donationAmount: 25}", PaymentDetailsModel.class);
        FeeList flat = gson.fromJson("{slabFloor: 1, slabCeiling: 500, feeType: 'FLAT', feeValue: 5, gstPercentage: 18}", FeeList.class);
        ActiveMapping forwarded = gson.fromJson("{feeForward: 'Yes', feeList: [{slabFloor: 1, slabCeiling: 500, feeType: 'FLAT',"
                + " feeValue: 5, gstPercentage: 18}, {slabFloor: 500, slabCeiling: 1000, feeType: 'PERCENTAGE', feeValue: 2}]}",
                ActiveMapping.class);
        // Forwarded fee: 500 + flat 5 + 18% GST on 5 (0.90) = 505.90; the donation of 25 is not
        // part of this figure.
        assertEquals("505.90", BankLogoLoader.INSTANCE.calculateFee(flat, details, forwarded).toPlainString());
        ActiveMapping absorbed = gson.fromJson("{feeForward: 'No'}", ActiveMapping.class);
        // With feeForward 'No' the same slab adds nothing, and the amount stays 500.00.
        assertEquals("500.00", BankLogoLoader.INSTANCE.calculateFee(flat, details, absorbed).toPlainString());
        // Both slabs hold 500: the last wins (2% = 10), and the donation is added.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The dialog gets the whole mapping and picks the slab for the amount itself.
        NetBankingRedirectDialogFragment.newInstance(details, forwarded).show(host.getSupportFragmentManager(), "nb");
        // show commits its transaction later; idling the main looper runs it, so the dialog's view
        // exists before the lookup.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NetBankingRedirectDialogFragment shown =
                (NetBankingRedirectDialogFragment) host.getSupportFragmentManager().findFragmentByTag("nb");
        // 500 + 2% (10) + donation 25 = 535.00; the percentage slab has no gstPercentage, so no
        // GST is added.
        assertEquals("535.00", ((TextView) shown.requireView().findViewById(R.id.pay_amount)).getText().toString());
    }

    @Test
    public void cardExpiry() {
        // Dates are relative to today, so the checks hold whenever the test runs; minusMonths
        // rolls January back to December of the previous year.
        YearMonth now = YearMonth.now(), last = now.minusMonths(1), next = now.plusYears(1);
        assertTrue(CardExpiryValidator.INSTANCE.isValidExpiry(now.getMonthValue(), now.getYear() % 100));
        // Both two-digit and four-digit years are accepted, and the current month still counts as
        // valid.
        assertTrue(CardExpiryValidator.INSTANCE.isValidExpiry(now.getMonthValue(), now.getYear()));
        // The previous month is already expired.
        assertFalse(CardExpiryValidator.INSTANCE.isValidExpiry(last.getMonthValue(), last.getYear() % 100));
        assertTrue(CardExpiryValidator.INSTANCE.isValidExpiry(1, next.getYear() % 100));
        // Months outside 1 to 12 fail even with a future year.
        assertFalse(CardExpiryValidator.INSTANCE.isValidExpiry(13, next.getYear() % 100));
        assertFalse(CardExpiryValidator.INSTANCE.isValidExpiry(0, next.getYear() % 100));
    }

    @Test
    public void callbackUrlCarriesTheResult() {
        // The query names match TransactionResponsesModel's properties; "+" decodes to a space and
        // %3A to ":".
        TransactionResponsesModel result = BankLogoLoader.INSTANCE.parseTransactionResponse(
                "http://127.0.0.1:1/SabPaisa/sdkCallback?status=SUCCESS&clientTxnId=T1&amount=500.00"
                        + "&sabpaisaMessage=Transaction+successful&transDate=2026-12-12+18%3A13%3A03", null);
        assertEquals("SUCCESS", result.getStatus());
        assertEquals("T1", result.getClientTxnId());
        assertEquals("500.00", result.getAmount());
        assertEquals("Transaction successful", result.getSabpaisaMessage());
        assertEquals("2026-12-12 18:13:03", result.getTransDate());
        // A URL without a query gives null, not an empty result.
        assertNull(BankLogoLoader.INSTANCE.parseTransactionResponse("http://127.0.0.1:1/SabPaisa/sdkCallback", null));
    }

    @Test
    public void upiAppAnswer() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> heard = new ArrayList<>();
        // Four answers in turn: a full success, a bare submitted, an explicit FAILURE, and no
        // result data at all.
        String[] answers = {"txnId=U1&responseCode=00&Status=SUCCESS&txnRef=TR1&ApprovalRefNo=A1", "Status=SUBMITTED&txnRef=TR1",
                "txnId=U1&responseCode=ZD&Status=FAILURE&txnRef=TR1", null};
        for (String answer : answers) {
            // A fresh payment for each answer, since each startPayment registers its own callback.
            SabPaisaUpiPayment payment = new SabPaisaUpiPayment.Builder(activity).setApp(UpiApp.BHIM_UPI)
                    .setPayeeAddress("shop@ybl").setPayeeName("Shop").setMerchantCode("5816").setTransactionRef("TR1")
                    .setAmount("10.00").setCurrency("INR").build();
            payment.setTransactionListener(new UpiTransactionListener() {
                @Override
                public void onTransactionResult(TransactionDetails details) {
                    // The amount is the builder's 10.00, because report takes it from the
                    // payment's info.
                    heard.add(details.getTransactionStatus() + " " + details.getTransactionId() + " "
                            + details.getTransactionRefId() + " " + details.getAmount());
                }

                @Override
                public void onFailure() {
                    heard.add("failure");
                }

                @Override
                public void onSubmitted() {
                    heard.add("submitted");
                }
            });
            // PayJoin true builds the link from the builder's fields, so the empty intentUrl is
            // ignored.
            payment.startPayment(true, "");
            ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
            // BHIM_UPI pins the launch to that app's package.
            assertEquals("in.org.npci.upiapp", opened.intent.getPackage());
            assertEquals("shop@ybl", opened.intent.getData().getQueryParameter("pa"));
            // The answer is placed in the "response" extra; null sends a result without an Intent,
            // the back-press case.
            shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK,
                    answer == null ? null : new Intent().putExtra("response", answer));
        }
        // SUCCESS reports status, txnId, txnRef and amount; SUBMITTED, FAILURE and the missing
        // answer produce one call each, in this order.
        assertEquals(List.of("SUCCESS U1 TR1 10.00", "submitted", "failure", "failure"), heard);
    }
}
