/*
 * Drives the withdraw tab of MainActivity: which account fields each payout method shows, the
 * order in which the form's checks stop a submit, and what happens when the server accepts a
 * request, refuses it, or answers after the user has left the tab. Each test first sets
 * Constants.itemUser, whose winnings the screen checks amounts against, then opens the tab. The
 * helpers type into fields and submit, reading the outcome either as an EditText error or as the
 * latest toast.
 */
package com.app.fragments;

import static com.app.SpinTestSupport.newPlayer;
import static com.app.SpinTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.app.items.ItemUser;
import com.app.spinandwin.MainActivity;
import com.app.stub.GameServer;
import com.app.utils.Constants;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.play.spinnwin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentWithdrawTest {

    /**
     * Set by open; every helper below looks its views up here.
     */
    private MainActivity activity;

    private void open(ItemUser player) {
        // Set before the activity is created, so the screen starts with this player.
        Constants.itemUser = player;
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.nav_withdraw).performClick();
        // Runs the pending fragment work so the withdraw views exist before any findViewById.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    /**
     * The field checks must act on the click itself, because the error is read straight afterwards
     * with no looper run. Returns null when the field has no error.
     */
    private String submitAndGetError(int fieldId) {
        activity.findViewById(R.id.button_withdraw_submit).performClick();
        CharSequence error = field(fieldId).getError();
        return error == null ? null : error.toString();
    }

    private String submitAndGetToast() {
        // Reset first, so a toast from an earlier submit cannot be returned. Returns null if the
        // click shows no toast.
        ShadowToast.reset();
        activity.findViewById(R.id.button_withdraw_submit).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private void fillBank(String amount) {
        // Clicking the bank row selects the bank method, as the next test asserts. The account
        // details filled here are all valid, so the amount decides the outcome.
        activity.findViewById(R.id.cil_bank).performClick();
        field(R.id.et_withdraw_ac_name).setText("Test Player");
        field(R.id.et_withdraw_ac_no).setText("1234567890");
        field(R.id.et_withdraw_ifsc).setText("ABCD0001234");
        field(R.id.et_withdraw_amount).setText(amount);
    }

    @Test
    public void choosingAMethodShowsOnlyItsFields() throws Exception {
        open(newPlayer(0, 0));

        // UPI shows only its own field; the bank and mobile fields stay GONE.
        activity.findViewById(R.id.rb_withdraw_upi).performClick();
        assertEquals(View.VISIBLE, field(R.id.et_withdraw_upi).getVisibility());
        assertEquals(View.GONE, field(R.id.et_withdraw_ac_name).getVisibility());
        assertEquals(View.GONE, field(R.id.et_withdraw_mobileno).getVisibility());

        activity.findViewById(R.id.cil_bank).performClick();
        for (int id : new int[]{R.id.et_withdraw_ac_name, R.id.et_withdraw_ac_no, R.id.et_withdraw_ifsc}) {
            assertEquals(View.VISIBLE, field(id).getVisibility());
        }
        assertEquals(View.GONE, field(R.id.et_withdraw_upi).getVisibility());
        // The row click also checks the bank radio button and unchecks UPI.
        assertTrue(((RadioButton) activity.findViewById(R.id.rb_withdraw_bank)).isChecked());
        assertEquals(false, ((RadioButton) activity.findViewById(R.id.rb_withdraw_upi)).isChecked());

        activity.findViewById(R.id.cil_paytm).performClick();
        assertEquals(View.VISIBLE, field(R.id.et_withdraw_mobileno).getVisibility());
        assertEquals(View.GONE, field(R.id.et_withdraw_ac_no).getVisibility());
    }

    @Test
    public void eachCheckStopsTheRequestWithItsMessage() throws Exception {
        // A local player with 300 in winnings and no server account, so every submit in this test
        // must be stopped before any request is sent.
        open(new ItemUser("0", "Nobody", "n@test.example", "", 300, 0, ""));

        // The first check, with no method chosen, answers with a toast rather than a field error.
        assertEquals(activity.getString(R.string.select_payment_method), submitAndGetToast());
        activity.findViewById(R.id.rb_withdraw_bank).performClick();
        assertEquals(activity.getString(R.string.enter_name), submitAndGetError(R.id.et_withdraw_ac_name));
        field(R.id.et_withdraw_ac_name).setText("Test Player");
        assertEquals(activity.getString(R.string.enter_ac_no), submitAndGetError(R.id.et_withdraw_ac_no));
        field(R.id.et_withdraw_ac_no).setText("1234567890");
        assertEquals(activity.getString(R.string.enter_ifsc), submitAndGetError(R.id.et_withdraw_ifsc));
        field(R.id.et_withdraw_ifsc).setText("ABCD0001234");
        assertEquals(activity.getString(R.string.enter_withdraw_amount), submitAndGetError(R.id.et_withdraw_amount));
        // 301 is one more than the 300 in winnings.
        field(R.id.et_withdraw_amount).setText("301");
        assertEquals(activity.getString(R.string.insufficient_money), submitAndGetToast());
        // 99999999999 is larger than an int can hold (2147483647); it must still get the balance
        // message, not a crash.
        field(R.id.et_withdraw_amount).setText("99999999999");
        assertEquals(activity.getString(R.string.insufficient_money), submitAndGetToast());
        field(R.id.et_withdraw_amount).setText(String.valueOf(Constants.min_withdraw_amount - 1));
        // An amount one below Constants.min_withdraw_amount gets its own toast.
        assertEquals(activity.getString(R.string.amount_less_min_withdraw), submitAndGetToast());

        // After switching, the check for the new method's own empty field comes first.
        activity.findViewById(R.id.rb_withdraw_upi).performClick();
        assertEquals(activity.getString(R.string.enter_mobile_upi), submitAndGetError(R.id.et_withdraw_upi));
        activity.findViewById(R.id.rb_withdraw_paytm).performClick();
        assertEquals(activity.getString(R.string.enter_mobile_no), submitAndGetError(R.id.et_withdraw_mobileno));
    }

    @Test
    public void acceptedWithdrawClearsTheAccountFields() throws Exception {
        // A 500 deposit and a 1200 first win, so the 200 asked for is well covered.
        open(newPlayer(500, 1200));
        fillBank("200");
        activity.findViewById(R.id.button_withdraw_submit).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Withdraw request of \u20b9200 received", ShadowToast.getTextOfLatestToast());
        // On success the three account fields are emptied, while the amount is left as typed.
        for (int id : new int[]{R.id.et_withdraw_ac_name, R.id.et_withdraw_ac_no, R.id.et_withdraw_ifsc}) {
            assertEquals("", field(id).getText().toString());
        }
        assertEquals("200", field(R.id.et_withdraw_amount).getText().toString());
    }

    @Test
    public void refusedWithdrawShowsTheServersMessage() throws Exception {
        ItemUser player = newPlayer(0, 0);
        // The screen's copy of the winnings is out of date: the server holds only the sign-up bonus.
        player.setWinAmount(5000);
        open(player);
        fillBank("200");
        activity.findViewById(R.id.button_withdraw_submit).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);

        // The local check passes with 5000, so the refusal and its limit text come from the
        // server's reply.
        assertEquals("You can withdraw at most \u20b910", ShadowToast.getTextOfLatestToast());
        // After a refusal the typed account details stay in place.
        assertEquals("1234567890", field(R.id.et_withdraw_ac_no).getText().toString());
    }

    @Test
    public void leavingWhileTheRequestRunsKeepsTheAppUp() throws Exception {
        open(newPlayer(500, 1200));
        fillBank("200");
        // While this thread holds the GameServer class lock, the submit and the tab switch both
        // happen, and the looper runs, before the reply can arrive.
        synchronized (GameServer.class) { // the stand-in answers only once the screen is gone
            activity.findViewById(R.id.button_withdraw_submit).performClick();
            ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_home);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The latest dialog is the progress dialog from the submit. The test passes if it gets
        // dismissed once the reply comes in after the withdraw tab has gone, without an exception
        // on the main looper.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
    }
}
