/*
 * End-to-end checks of the spin app's screens against the game server: where the splash screen
 * leads with and without a saved log-in, log-in and sign-up with their field checks, deposit by QR
 * code and UTR number, and the online-payment path to the gateway checkout. Screens are chained by
 * passing the intent one of them started into the next buildActivity. nextStarted and waitUntil
 * run the main looper while the requests finish. Most tests make a fresh email, so accounts on the
 * shared server do not collide.
 */
package com.app.spinandwin;

import static com.app.SpinTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.items.ItemUser;
import com.app.stub.GameServer;
import com.app.utils.Constants;
import com.app.utils.SharedPref;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.play.spinnwin.R;
import com.sabpaisa.gateway.android.sdk.activity.CheckoutPaymentInformationActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SpinAppTest {

    @BeforeClass
    public static void startServer() throws Exception {
        server();
    }

    /**
     * Sets text on the EditText with the given id in that activity.
     */
    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void splashWithoutSavedLoginOpensLogin() {
        // A fresh Robolectric app has no saved log-in, so the splash screen must go to
        // LoginActivity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void splashWithSavedLoginOpensMain() throws Exception {
        String email = newEmail();
        get("register?fullName=Saved&password=pw1&dob=02-02-2002&email=" + email);
        SharedPref pref = new SharedPref(RuntimeEnvironment.getApplication());
        // The stored id and the empty name are local only; the name "Saved" asserted below can
        // only come from the splash screen logging in again with the server.
        pref.setLoginDetails(new ItemUser("old", "", email, "", 0, 0, ""), true, "pw1");
        pref.setIsAutoLogin(true);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertEquals("Saved", Constants.itemUser.getName());
    }

    @Test
    public void logInOpensMainWithTheBalances() throws Exception {
        String email = newEmail();
        MainActivity main = loggedIn(email);
        // A fresh player has an empty wallet, and the sign-up bonus as winnings.
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
        assertEquals("\u20b9 0", main.tv_wallet.getText().toString());
        assertEquals("\u20b9 " + GameServer.SIGNUP_BONUS, main.tv_winning.getText().toString());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.home)));
        SharedPref pref = new SharedPref(main);
        // A log-in stores the email, the password and auto-login, which is what the saved-login
        // splash test relies on.
        assertTrue(pref.getIsAutoLogin());
        assertEquals(email, pref.getEmail());
        assertEquals("secret", pref.getPassword());
    }

    @Test
    public void logInChecksTheFieldsAndLinksToForgotPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.button_login).performClick();
        // With both fields empty, the email is checked first.
        assertEquals(login.getString(R.string.cannot_empty), ((EditText) login.findViewById(R.id.et_login_email)).getError());
        type(login, R.id.et_login_email, "not an email");
        type(login, R.id.et_login_password, "x");
        login.findViewById(R.id.button_login).performClick();
        // A badly formed email is refused even with a password typed, and no screen is started.
        assertEquals(login.getString(R.string.error_invalid_email), ((EditText) login.findViewById(R.id.et_login_email)).getError());
        assertNull(shadowOf(login).getNextStartedActivity());

        login.findViewById(R.id.tv_login_forgot).performClick();
        // The link opens the screen directly, with no request, so no wait is needed.
        assertEquals(ForgotPasswordActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpReturnsToLoginWithTheMessageAndTheAccountLogsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_login_sign_up).performClick();
        // Built from the intent the sign-up link started, so it runs as LoginActivity launched it.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        String email = newEmail();
        type(register, R.id.et_register_name, "New Player");
        type(register, R.id.et_register_email, email);
        type(register, R.id.et_register_password, "pw2");
        type(register, R.id.et_register_dob, "03-03-2003");
        register.findViewById(R.id.button_register).performClick();
        // RegisterActivity finishes itself on success, which hands control back to the login
        // screen still held in login.
        waitUntil(register::isFinishing);
        assertEquals("Registration successful, please log in", ShadowToast.getTextOfLatestToast());

        // The same login instance is reused to log the new account in.
        type(login, R.id.et_login_email, email);
        type(login, R.id.et_login_password, "pw2");
        login.findViewById(R.id.button_login).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("New Player", Constants.itemUser.getName());
    }

    @Test
    public void depositByQrAndUtr() throws Exception {
        // Picasso's provider is set up before the deposit screen, which is expected to show an
        // image in img_qr.
        Robolectric.setupContentProvider(PicassoProvider.class);
        MainActivity main = loggedIn(newEmail());
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_deposit);
        waitUntil(() -> main.findViewById(R.id.button_add_500) != null);
        main.findViewById(R.id.button_add_500).performClick();
        main.findViewById(R.id.button_add_submit).performClick();
        Intent intent = nextStarted(main);
        // The amount travels as the String extra "amount", set by the 500 quick-add button.
        assertEquals("500", intent.getStringExtra("amount"));

        AccountDepositActivity deposit = Robolectric.buildActivity(AccountDepositActivity.class, intent).setup().get();
        assertEquals("Rs. 500", ((TextView) deposit.findViewById(R.id.tvAmount)).getText().toString());
        waitUntil(() -> ((ImageView) deposit.findViewById(R.id.img_qr)).getDrawable() != null);

        deposit.findViewById(R.id.tvUpi).performClick();
        ClipboardManager clipboard = (ClipboardManager) deposit.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping the UPI text copies GameServer.upiId to the clipboard.
        assertEquals(GameServer.upiId, clipboard.getText().toString());

        deposit.findViewById(R.id.tvDownload).performClick();
        // The download shows a snackbar, and its action opens the saved image.
        waitUntil(() -> deposit.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        deposit.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent view = shadowOf(deposit).getNextStartedActivity();
        assertEquals("image/*", view.getType());
        // The image is shared through a content URI with authority package name + ".provider". The
        // file must exist and be non-empty under filesDir/images.
        assertEquals(deposit.getPackageName() + ".provider", view.getData().getAuthority());
        assertTrue(new File(new File(deposit.getFilesDir(), "images"), view.getData().getLastPathSegment()).length() > 0);

        deposit.findViewById(R.id.button_submit).performClick();
        // An empty UTR is refused with a toast, and nothing is sent.
        assertEquals("Enter valid UTR number", ShadowToast.getTextOfLatestToast());

        type(deposit, R.id.et_utr, "123456789012");
        // A 12-digit UTR passes; the dialog with button_close appears once the server accepts it.
        deposit.findViewById(R.id.button_submit).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.button_close) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Deposit request received, it will be checked", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.button_close).performClick();
        // Closing the dialog starts MainActivity and finishes the deposit screen.
        assertEquals(MainActivity.class.getName(), shadowOf(deposit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(deposit.isFinishing());
    }

    @Test
    public void payOnlineChecksTheAmountThenOpensTheGatewayCheckout() throws Exception {
        MainActivity main = loggedIn(newEmail());
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_deposit);
        waitUntil(() -> main.findViewById(R.id.button_pay_online) != null);
        main.findViewById(R.id.button_pay_online).performClick();
        // An empty amount gets a field error and no checkout is opened.
        assertEquals(main.getString(R.string.enter_deposit_amount), ((EditText) main.findViewById(R.id.et_add_amount)).getError());
        assertNull(shadowOf(main).getNextStartedActivity());

        type(main, R.id.et_add_amount, "500");
        main.findViewById(R.id.button_pay_online).performClick();
        assertEquals(CheckoutPaymentInformationActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        type(main, R.id.et_add_amount, "99999999999"); // more digits than an int holds
        main.findViewById(R.id.button_pay_online).performClick();
        // The oversized amount must still open the checkout, not crash.
        assertEquals(CheckoutPaymentInformationActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
