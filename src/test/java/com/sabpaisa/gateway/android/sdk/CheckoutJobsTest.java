/*
 * Drives the gateway's checkout under Robolectric: opening it with missing payer details, choosing
 * net banking, following the bank page served by the local GatewayServer, and handing the pay-mode
 * page's result back. Tests that start from MainActivity log a user in on the game server, go
 * through Add Money's Pay online, then check the wallet. The others open the checkout directly
 * through GatewayTestSupport.checkout. Whether a payment ends paid is set on GatewayServer by
 * transaction id before the bank page is followed, so the same steps end in success or failure.
 */
package com.sabpaisa.gateway.android.sdk;

import static android.os.Looper.getMainLooper;
import static com.sabpaisa.gateway.android.sdk.GatewayTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.SpinTestSupport;
import com.app.spinandwin.MainActivity;
import com.app.stub.GameServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sabpaisa.gateway.android.sdk.activity.CheckoutPaymentInformationActivity;
import com.sabpaisa.gateway.android.sdk.activity.FinalCheckOutPageActivity;
import com.sabpaisa.gateway.android.sdk.models.PaymentDetailsModel;
import com.sabpaisa.stub.GatewayServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The checkout's start and the end of a payment, from the Add Money screen's "Pay online" where the app is involved. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest {

    /**
     * A missing view, or one that is not a TextView, makes this throw rather than return.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void checkoutAsksForTheMissingMobileThenShowsModesAndDonations() throws Exception {
        // A null mobile leaves the phone field empty and editable, so Continue must refuse until
        // it is typed.
        CheckoutPaymentInformationActivity checkout = checkout(null);
        assertEquals("Ravi Kumar", text(checkout, R.id.full_name_edittext));
        assertEquals("500.0", text(checkout, R.id.amount_inr));
        EditText phone = checkout.findViewById(R.id.phone_edittext);
        assertTrue(phone.isEnabled());
        checkout.findViewById(R.id.continue_button).performClick();
        // translationX is non-zero only while the shake runs, so a non-zero value right after the
        // click shows Continue was refused.
        assertNotEquals("shakes", 0f, phone.getTranslationX(), 0.1f); // the shake has begun
        // Lets the shake end and the one-second click guard pass, then confirms the pay modes did
        // not load.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(checkout.findViewById(R.id.upi_payment_type));
        phone.setText("9876543210");
        checkout.findViewById(R.id.continue_button).performClick();
        // With the phone typed, Continue fetches the pay modes; the UPI row exists only once they
        // arrive.
        waitUntil(() -> checkout.findViewById(R.id.upi_payment_type) != null);
        assertEquals("500.00", text(checkout, R.id.checkout_amount));
        RecyclerView donations = checkout.findViewById(R.id.donation_list);
        // Two donation rows are offered. Toggling the first takes the total from 500.00 to 510.00
        // and toggling it again brings it back, so a toggle must undo itself.
        assertEquals(2, donations.getAdapter().getItemCount());
        item(donations, 0).findViewById(R.id.donation_toggle_image).performClick();
        assertEquals("510.00", text(checkout, R.id.checkout_amount));
        item(donations, 0).findViewById(R.id.donation_toggle_image).performClick();
        assertEquals("500.00", text(checkout, R.id.checkout_amount));
    }

    /** Add Money → 500 → Pay online, with the setting pointing the gateway at the stand-in. */
    private static CheckoutPaymentInformationActivity payOnline(MainActivity main) throws Exception {
        // Starts the local GatewayServer once per JVM and sets the system property that Pay online
        // reads, before that screen is reached.
        base();
        ((BottomNavigationView) main.findViewById(com.play.spinnwin.R.id.bottom_navigation))
                .setSelectedItemId(com.play.spinnwin.R.id.nav_deposit);
        // Runs the tab switch so Add Money's amount field and button exist before they are used.
        shadowOf(getMainLooper()).idle();
        ((EditText) main.findViewById(com.play.spinnwin.R.id.et_add_amount)).setText("500");
        main.findViewById(com.play.spinnwin.R.id.button_pay_online).performClick();
        // Pay online starts the checkout by intent; open builds the activity from that intent as
        // the system would.
        return open(shadowOf(main).getNextStartedActivity());
    }

    private static FinalCheckOutPageActivity payByNetBanking(CheckoutPaymentInformationActivity checkout) {
        // The net banking row opens its page; the first bank is picked and Pay sends the WebView
        // to the bank page.
        FinalCheckOutPageActivity page = payMode(checkout, R.id.others1_payment_type);
        clickItem(page.findViewById(R.id.netbankingrecyclerview), 0);
        page.findViewById(R.id.pay_now).performClick();
        return page;
    }

    @Test
    public void paidPaymentEndsInSuccessAndCreditsTheWallet() throws Exception {
        MainActivity main = SpinTestSupport.loggedIn(SpinTestSupport.newEmail());
        CheckoutPaymentInformationActivity checkout = payOnline(main);
        FinalCheckOutPageActivity page = payByNetBanking(checkout);
        // The spTxnId parameter of the bank URL names the transaction; marking it paid before the
        // page is followed makes the status check report success.
        GatewayServer.markPaid(Uri.parse(bankUrl(page)).getQueryParameter("spTxnId"));
        followBankPage(page);
        // The finished page's result is delivered to the checkout, which then adds the
        // payment_success fragment.
        returnResult(checkout, page);
        assertNotNull(checkout.getSupportFragmentManager().findFragmentByTag("payment_success"));
        // The wallet reads 500 only after the deposit has gone to the game server and come back,
        // so the test waits for it.
        waitUntil(() -> main.tv_wallet.getText().toString().equals("\u20b9 500"));
        assertTrue(ShadowDialog.getShownDialogs().stream().map(d -> d.findViewById(com.play.spinnwin.R.id.tv_dialog_1))
                .anyMatch(t -> t != null && "Money Added Successfully".equals(((TextView) t).getText().toString())));
    }

    @Test
    public void depositEndingAfterTheScreenIsLeftIsStillCredited() throws Exception {
        String email = SpinTestSupport.newEmail();
        MainActivity main = SpinTestSupport.loggedIn(email);
        CheckoutPaymentInformationActivity checkout = payOnline(main);
        FinalCheckOutPageActivity page = payByNetBanking(checkout);
        GatewayServer.markPaid(Uri.parse(bankUrl(page)).getQueryParameter("spTxnId"));
        followBankPage(page);
        synchronized (GameServer.class) { // the game stand-in answers the deposit only once Add Money is gone
            returnResult(checkout, page);
            ((BottomNavigationView) main.findViewById(com.play.spinnwin.R.id.bottom_navigation))
                    .setSelectedItemId(com.play.spinnwin.R.id.nav_home);
            shadowOf(getMainLooper()).idle();
        }
        // reduce keeps the last ProgressDialog shown, the one for the deposit; get throws if none
        // was shown.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
        waitUntil(() -> !progress.isShowing());
        // The wallet is read back from the game server's login answer, since the screen that
        // showed it has been left.
        assertEquals(500, new JSONObject(SpinTestSupport.get("login?password=secret&email=" + email)).getInt("wallet_amt"));
    }

    @Test
    public void leavingAsksFirstAndAnUnpaidPaymentFails() throws Exception {
        MainActivity main = SpinTestSupport.loggedIn(SpinTestSupport.newEmail());
        CheckoutPaymentInformationActivity checkout = payOnline(main);
        // Back on the checkout first shows the cancel confirmation instead of closing.
        checkout.onBackPressed();
        shadowOf(getMainLooper()).idle();
        DialogFragment cancel = (DialogFragment) checkout.getSupportFragmentManager().findFragmentByTag("cancel");
        // Answering no keeps the checkout open, which isFinishing then confirms.
        cancel.requireView().findViewById(R.id.no_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(checkout.isFinishing());
        FinalCheckOutPageActivity page = payByNetBanking(checkout);
        // The transaction is never marked paid here, so following the bank page ends in a failed
        // status.
        followBankPage(page);
        returnResult(checkout, page);
        assertNotNull(checkout.getSupportFragmentManager().findFragmentByTag("payment_error"));
        assertEquals("Payment not received", ShadowToast.getTextOfLatestToast());
        // The wallet stays at 0 because the failed payment sends no deposit.
        assertEquals("\u20b9 0", main.tv_wallet.getText().toString());
    }

    @Test
    public void aMissingEmailIsStillAskedForOnceTheMobileIsTyped() throws Exception {
        // A payment started without the payer's email and mobile, both then typed in.
        CheckoutPaymentInformationActivity checkout = checkout(null, null, 500);
        EditText email = checkout.findViewById(R.id.email_edittext);
        ((EditText) checkout.findViewById(R.id.phone_edittext)).setText("9876543210");
        // The mobile alone is not enough: Continue shakes the empty email field and the pay modes
        // stay unloaded.
        checkout.findViewById(R.id.continue_button).performClick();
        assertNotEquals("shakes", 0f, email.getTranslationX(), 0.1f);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(checkout.findViewById(R.id.upi_payment_type));
        email.setText("ravi@test.in");
        checkout.findViewById(R.id.continue_button).performClick();
        waitUntil(() -> checkout.findViewById(R.id.upi_payment_type) != null);
        // The container's fragment gets the payer details as its client_details argument, so the
        // typed email and mobile must reach it and not only the fields.
        PaymentDetailsModel details = checkout.getSupportFragmentManager().findFragmentById(R.id.checkout_container)
                .requireArguments().getParcelable("client_details");
        assertEquals("ravi@test.in", details.getPayerEmail());
        assertEquals("9876543210", details.getPayerMobNumber());
    }
}
