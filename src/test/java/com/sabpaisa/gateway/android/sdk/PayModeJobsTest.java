/*
 * Walks each pay mode of the gateway's checkout as a user would, under Robolectric, against the
 * local GatewayServer from GatewayTestSupport.base. Most tests open a checkout for 500 and tap a
 * pay-mode row through payMode to get its FinalCheckOutPageActivity. They then fill or pick what
 * the mode needs, press Pay, and check that the WebView was sent to the server's bank path. Other
 * tests cover form validation, fee totals, lookups that wait for a pause in typing, the UPI app
 * links and their status check, and the QR page. Some check that delayed work does nothing once
 * its page or checkout is destroyed.
 */
package com.sabpaisa.gateway.android.sdk;

import static android.os.Looper.getMainLooper;
import static com.sabpaisa.gateway.android.sdk.GatewayTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.creditcard.CreditCardFragment;
import app.creditcard.IntentUpiFragment;

import com.sabpaisa.gateway.android.sdk.activity.CheckoutPaymentInformationActivity;
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Each pay mode as a user goes through it, from the checkout to the bank page (or the UPI app), on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayModeJobsTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void cardLooksUpBinChecksFormAndPays() throws Exception {
        // The first pay-mode row opens the card form.
        FinalCheckOutPageActivity page = payMode(checkout("9876543210"), R.id.first_payment_type);
        EditText number = page.findViewById(R.id.credit_card_number), expiry = page.findViewById(R.id.credit_card_month),
                cvv = page.findViewById(R.id.credit_card_cvv), name = page.findViewById(R.id.credit_card_name);
        Button pay = page.findViewById(R.id.pay_now);
        // A card the BIN table does not know: Pay asks for its type.
        number.setText("6011000990139424");
        expiry.setText("1230");
        cvv.setText("123");
        name.setText("Ravi Kumar");
        // Moves the clock past the typing pause so the number has been looked up before Pay is
        // pressed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        pay.performClick();
        // For a number the lookup does not know, Pay opens the card_type dialog instead of paying;
        // the wait covers the lookup's reply.
        waitUntil(() -> page.getSupportFragmentManager().findFragmentByTag("card_type") != null);
        shadowOf(getMainLooper()).idle();
        ((androidx.fragment.app.DialogFragment) page.getSupportFragmentManager().findFragmentByTag("card_type")).dismiss();
        // A known credit card: after the typing pause the brand and the credit tab show, and the card's fee is in the amount.
        number.setText("4111111111111111");
        // The brand image shows only after the typing pause and the lookup reply, hence the wait.
        waitUntil(() -> page.findViewById(R.id.bincode_api_imageview).getVisibility() == View.VISIBLE);
        // Index 0 of the compound drawables is the start drawable, set on the credit tab once the
        // brand is known.
        assertNotNull(((TextView) page.findViewById(R.id.credit_card_text_with_icon)).getCompoundDrawables()[0]);
        assertEquals("511.80", text(page, R.id.final_amount)); // 500 + fee 10 + GST 1.80
        // A past expiry turns Pay off as soon as the text is set, without any click.
        expiry.setText("0120");
        assertFalse("expired", pay.isEnabled());
        expiry.setText("1230");
        // A two-digit CVV is refused the same way.
        cvv.setText("12");
        assertFalse("short CVV", pay.isEnabled());
        cvv.setText("123");
        assertTrue(pay.isEnabled());
        pay.performClick();
        // The URL prefix proves the WebView was pointed at the local server's bank page.
        assertTrue(bankUrl(page).startsWith(base() + "SabPaisa/bank?"));
    }

    @Test
    public void cardFormChecks() throws Exception {
        FinalCheckOutPageActivity page = payMode(checkout("9876543210"), R.id.first_payment_type);
        // The card form is the fragment in payment_container; isFormValid is called directly
        // instead of through Pay.
        CreditCardFragment form = (CreditCardFragment) page.getSupportFragmentManager().findFragmentById(R.id.payment_container);
        EditText number = page.findViewById(R.id.credit_card_number), expiry = page.findViewById(R.id.credit_card_month),
                cvv = page.findViewById(R.id.credit_card_cvv), name = page.findViewById(R.id.credit_card_name);
        number.setText("411111111111111");
        expiry.setText("1230");
        cvv.setText("123");
        name.setText("Ravi Kumar");
        // 15 digits are refused here but the 15-digit number at the end is accepted, so the length
        // rule depends on the number's prefix.
        assertFalse("15 digits", form.isFormValid());
        number.setText("4111111111111111");
        assertTrue(form.isFormValid());
        name.setText("  R ");
        // Spaces around a single letter still count as a one-letter name and are refused.
        assertFalse("one-letter name", form.isFormValid());
        name.setText("Ravi Kumar");
        cvv.setText("");
        assertFalse("no CVV", form.isFormValid());
        cvv.setText("123");
        expiry.setText("123");
        // Three expiry digits cannot form a full month and year.
        assertFalse("incomplete date", form.isFormValid());
        expiry.setText("1230");
        number.setText("378282246310005");
        assertTrue("15-digit Amex", form.isFormValid());
        // The page is left before the typing pause is over: the lookup does not run for the left page.
        page.getSupportFragmentManager().beginTransaction().remove(form).commitNow();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void netBankingSearchChooseAndPay() throws Exception {
        // Net banking's page, reached through the others1 row.
        FinalCheckOutPageActivity page = payMode(checkout("9876543210"), R.id.others1_payment_type);
        // The form's view is made again (the fragment kept): each bank still shows once.
        FragmentManager fm = page.getSupportFragmentManager();
        Fragment form = fm.findFragmentById(R.id.payment_container);
        // Detaching and attaching with commitNow rebuild the form's view at once while the
        // fragment instance stays.
        fm.beginTransaction().detach(form).commitNow();
        fm.beginTransaction().attach(form).commitNow();
        RecyclerView banks = page.findViewById(R.id.netbankingrecyclerview);
        // The server lists five banks; a list filled twice would hold more.
        assertEquals(5, banks.getAdapter().getItemCount());
        ((EditText) page.findViewById(R.id.search_bar)).setText("hdfc");
        // The search filters the adapter as the text changes, leaving only the one bank that
        // matches.
        assertEquals(1, banks.getAdapter().getItemCount());
        Button pay = page.findViewById(R.id.pay_now);
        // Pay stays off until a bank is chosen.
        assertFalse(pay.isEnabled());
        clickItem(banks, 0);
        assertTrue(pay.isEnabled());
        assertTrue(pay.getText().toString(), pay.getText().toString().contains("505.90")); // 500 + fee 5 + GST 0.90
        pay.performClick();
        assertTrue(bankUrl(page).startsWith(base() + "SabPaisa/bank?"));
        // Paying by net banking also adds the redirect dialog fragment.
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag("netbanking_redirect"));
    }

    @Test
    public void upiIdIsCheckedThenSubmitted() throws Exception {
        // The second row opens the UPI id form.
        FinalCheckOutPageActivity page = payMode(checkout("9876543210"), R.id.second_payment_type);
        EditText vpa = page.findViewById(R.id.vpa_address);
        Button proceed = page.findViewById(R.id.verify_and_proceed);
        vpa.setText("ravi@ybl");
        // Both edits fall inside the typing pause, so only the later id is ever checked.
        vpa.setText("r@ybl"); // edited within the second: the earlier id is not checked
        // Sleeps let the wall-clock pause pass and idling runs what it posts to the main looper;
        // two rounds cover both the check and its reply.
        Thread.sleep(600);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        // The later id fails the format check, so Proceed stays off and no verified label shows.
        assertFalse("malformed", proceed.isEnabled());
        assertNotEquals(View.VISIBLE, page.findViewById(R.id.upi_verified_text).getVisibility());
        vpa.setText("ravi@ybl");
        Thread.sleep(600); // the check waits for half a second of wall-clock time without typing
        waitUntil(() -> page.findViewById(R.id.upi_verified_text).getVisibility() == View.VISIBLE);
        // Only a verified id turns Proceed on.
        assertTrue(proceed.isEnabled());
        proceed.performClick();
        assertTrue(bankUrl(page).startsWith(base() + "SabPaisa/bank?"));
        // Leaving the page before the check runs: nothing runs after it is gone.
        ActivityController<FinalCheckOutPageActivity> left = Robolectric.buildActivity(FinalCheckOutPageActivity.class, page.getIntent()).setup();
        ((EditText) left.get().findViewById(R.id.vpa_address)).setText("ravi@ybl");
        // The second page is destroyed before its pause ends; the sleep and idle that follow must
        // then run nothing for it.
        left.pause().stop().destroy();
        Thread.sleep(600);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void upiAppOpensWithTheLinkAndTheStatusDecides() throws Exception {
        // BHIM gets the payment's fields (PayJoin) and says it paid; PhonePe gets its own link and says it failed;
        // Paytm (PayJoin) says it submitted. Each payment, of the same amount, gets links of its own.
        String lastRef = null;
        // Each pass opens a new checkout for 500 and pays through a different UPI app row.
        for (int app : new int[] {R.id.bhim, R.id.phonepe_view, R.id.paytm}) {
            CheckoutPaymentInformationActivity checkout = checkout("9876543210");
            checkout.findViewById(R.id.continue_button).performClick();
            waitUntil(() -> checkout.findViewById(R.id.upi_payment_type) != null);
            checkout.findViewById(R.id.upi_payment_type).performClick();
            // The links are fetched and kept for this total, and the app's row shows.
            waitUntil(() -> IntentUpiFragment.Companion.getResponseMap().containsKey(500.0)
                    && checkout.findViewById(app).getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, checkout.findViewById(R.id.convenience_fee_amount).getVisibility());
            assertEquals("2.36", text(checkout, R.id.convenience_fee_amount)); // fee 2 + GST 0.36
            assertEquals("502.36", text(checkout, R.id.checkout_amount));
            // Moves the clock past the one-second click guard before the app row is tapped.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
            checkout.findViewById(app).performClick();
            ShadowActivity.IntentForResult upiApp = shadowOf(checkout).getNextStartedActivityForResult();
            Uri link = upiApp.intent.getData();
            // pa, pn and am are the UPI link's payee address, payee name and amount; am includes
            // the convenience fee.
            assertEquals("spinwingames@ybl", link.getQueryParameter("pa"));
            assertEquals("Spin Win Games", link.getQueryParameter("pn"));
            assertEquals("502.36", link.getQueryParameter("am"));
            // tr must differ from the previous pass, so each payment of the same amount gets a
            // reference of its own.
            assertNotEquals(lastRef, link.getQueryParameter("tr"));
            lastRef = link.getQueryParameter("tr");
            // The app returns its answer, then the checkout resumes; the stand-in holds no money: the status says FAILED.
            checkoutController.pause();
            // The answer string varies by row: SUCCESS for the first, FAILURE for the second,
            // SUBMITTED for the third.
            shadowOf(checkout).receiveResult(upiApp.intent, Activity.RESULT_OK, new Intent().putExtra("response", "txnId=U1&Status="
                    + (app == R.id.bhim ? "SUCCESS" : app == R.id.paytm ? "SUBMITTED" : "FAILURE") + "&txnRef=" + lastRef));
            if (app == R.id.paytm) waitUntil(() -> !failed.isEmpty()); // its answer alone asks for the status
            checkoutController.resume();
            // Whatever the app claimed, the server holds no payment, so the status check reports
            // FAILED through onPaymentFail.
            waitUntil(() -> !failed.isEmpty());
            assertEquals("FAILED", failed.get(0).getStatus());
            DialogFragment error = (DialogFragment) checkout.getSupportFragmentManager().findFragmentByTag("payment_error");
            // The latest dialog being the error's shows that no second status check opened another
            // dialog after it.
            assertSame("the status is asked once", error.getDialog(), ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void qrIsGeneratedFromTheServersPage() throws Exception {
        // The QR mode's page, reached through the others6 row.
        FinalCheckOutPageActivity page = payMode(checkout("9876543210"), R.id.others6_payment_type);
        page.findViewById(R.id.generate_qr_code_layout).performClick();
        WebView web = page.findViewById(R.id.webviewqr);
        // Generating the QR loads a server page into the WebView; Robolectric's WebView loads
        // nothing, so the test fetches the same page itself.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        String html = fetch(url);
        // onPageFinished makes the page ask JavaScript for the markup; the callback is then given
        // the fetched HTML, quoted, with quotes escaped and each < as a unicode escape.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // The page's markup as a WebView hands it over: a JSON string.
        shadowOf(web).getLastEvaluatedJavascriptCallback()
                .onReceiveValue("\"" + html.replace("\"", "\\\"").replace("<", "\\u003C") + "\"");
        shadowOf(getMainLooper()).idle();
        // The loading view and the title show that the QR step went on from the parsed page.
        assertEquals(View.VISIBLE, page.findViewById(R.id.loading_upi).getVisibility());
        assertEquals("Scan QR Code", text(page, R.id.qr_code_generating_title));
    }

    @Test
    public void walletChooseAndPay() throws Exception {
        // The wallets page, reached through the others4 row; Pay is off until a wallet is picked.
        FinalCheckOutPageActivity page = payMode(checkout("9876543210"), R.id.others4_payment_type);
        Button pay = page.findViewById(R.id.pay_now);
        assertFalse(pay.isEnabled());
        // Picks the wallet at position 2, the third row.
        clickItem(page.findViewById(R.id.recycler_view), 2);
        assertTrue(pay.isEnabled());
        pay.performClick();
        assertTrue(bankUrl(page).startsWith(base() + "SabPaisa/bank?"));
        // A page opened without payment details offers no wallets.
        page = Robolectric.buildActivity(FinalCheckOutPageActivity.class, new Intent(page, FinalCheckOutPageActivity.class)
                .putExtra(FinalCheckOutPageActivity.EXTRA_PAYMENT_MODE, 7)).setup().get();
        // A page built from an intent with only EXTRA_PAYMENT_MODE, and no payment details, shows
        // an empty list instead of failing.
        assertEquals(0, ((RecyclerView) page.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void neftChooseBankAndPay() throws Exception {
        // The others3 row opens the page that offers its modes in a list.
        FinalCheckOutPageActivity page = payMode(checkout("9876543210"), R.id.others3_payment_type);
        RecyclerView modes = page.findViewById(R.id.recycler_view), banks = page.findViewById(R.id.netbankingrecyclerview);
        assertEquals(3, modes.getAdapter().getItemCount()); // cash, NEFT, RTGS
        // Position 1 is NEFT, which retitles the page.
        clickItem(modes, 1);
        assertEquals("E-NEFT Payment", text(page, R.id.wallet_page_title));
        Button pay = page.findViewById(R.id.pay_now);
        assertFalse(pay.isEnabled());
        // A bank must be picked too before Pay turns on.
        clickItem(banks, 0);
        assertTrue(pay.isEnabled());
        pay.performClick();
        assertTrue(bankUrl(page).startsWith(base() + "SabPaisa/bank?"));
        // No fee slab covers 150000: Pay stays off.
        page = payMode(checkout("9876543210", 150000), R.id.others3_payment_type);
        // The same choices at 150000 find no fee slab, so Pay stays off.
        clickItem(page.findViewById(R.id.recycler_view), 1);
        clickItem(page.findViewById(R.id.netbankingrecyclerview), 0);
        assertFalse(page.findViewById(R.id.pay_now).isEnabled());
    }

    @Test
    public void cardChangedAfterChoosingItsTypeIsLookedUpAgain() throws Exception {
        FinalCheckOutPageActivity page = payMode(checkout("9876543210"), R.id.first_payment_type);
        EditText number = page.findViewById(R.id.credit_card_number);
        number.setText("6011000990139424");
        ((EditText) page.findViewById(R.id.credit_card_month)).setText("1230");
        ((EditText) page.findViewById(R.id.credit_card_cvv)).setText("123");
        ((EditText) page.findViewById(R.id.credit_card_name)).setText("Ravi Kumar");
        // Moves the clock past the typing pause so the unknown number is looked up before Pay.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        page.findViewById(R.id.pay_now).performClick();
        waitUntil(() -> page.getSupportFragmentManager().findFragmentByTag("card_type") != null);
        shadowOf(getMainLooper()).idle();
        View types = ((androidx.fragment.app.DialogFragment) page.getSupportFragmentManager().findFragmentByTag("card_type")).requireView();
        // Choosing the credit tab in the card_type dialog and confirming applies the credit card
        // fee to this number.
        types.findViewById(R.id.credit_card_tab).performClick();
        types.findViewById(R.id.pay_now).performClick();
        assertEquals("511.80", text(page, R.id.final_amount)); // the credit card's fee
        // Another card, a debit card that the lookup knows: it takes the debit card's fee and is paid as one.
        number.setText("5200828282828210");
        // The new number is looked up again after the pause and its debit type replaces the one
        // chosen; 505.90 is 500 plus a fee of 5 and GST 0.90.
        waitUntil(() -> text(page, R.id.final_amount).equals("505.90"));
        page.findViewById(R.id.pay_now).performClick();
        // fetch reads the bank page so the payment mode sent to the server can be checked; the
        // plus is an encoded space.
        assertTrue(fetch(bankUrl(page)).contains("paymentMode=Debit+Card"));
    }

    @Test
    public void upiAppsWithoutFeeSlabOrLeftWhileLoading() throws Exception {
        // No fee slab of the UPI apps covers 150000: the fee-unavailable alert shows.
        CheckoutPaymentInformationActivity checkout = checkout("9876543210", 150000);
        checkout.findViewById(R.id.continue_button).performClick();
        waitUntil(() -> checkout.findViewById(R.id.upi_payment_type) != null);
        checkout.findViewById(R.id.upi_payment_type).performClick();
        shadowOf(getMainLooper()).idle();
        // The info fragment is the fee-unavailable alert shown instead of the UPI apps.
        assertNotNull(checkout.getSupportFragmentManager().findFragmentByTag("info"));
        // Leaving the checkout while the links load: nothing runs after it is gone.
        CheckoutPaymentInformationActivity left = checkout("9876543210");
        left.findViewById(R.id.continue_button).performClick();
        waitUntil(() -> left.findViewById(R.id.upi_payment_type) != null);
        left.findViewById(R.id.upi_payment_type).performClick();
        // checkoutController holds the latest checkout, which is destroyed here while its UPI
        // links are still loading.
        checkoutController.pause().stop().destroy();
        // Thirty rounds of real sleep and clock moves give the link request time to answer; the
        // test passes only if nothing then touches the destroyed checkout.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
