package com.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.app.items.ItemUser;
import com.app.spinandwin.LoginActivity;
import com.app.spinandwin.MainActivity;
import com.app.stub.GameServer;
import com.app.utils.Constants;
import com.play.spinnwin.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared by the spin app's tests: one game stand-in per JVM (Constants reads its URL once), waits, log-in, a player
 * made on the stand-in, and the dialog a screen showed.
 */
public class SpinTestSupport {

    /**
     * Only the first call starts a server. Later calls return the same URL, which is what
     * Constants read.
     */
    public static String server() throws Exception {
        if (System.getProperty("spinnwin.server") == null) {
            System.setProperty("spinnwin.server", GameServer.start(0));
        }
        // SplashActivity sets it from ANDROID_ID, which Robolectric leaves null; the tasks send it.
        Constants.IMEINumber = "test-device";
        return System.getProperty("spinnwin.server");
    }

    public static String get(String pathAndQuery) throws Exception {
        // A plain GET against the game server. It sets up accounts and balances without going
        // through the screens.
        return new String(new URL(server() + pathAndQuery).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static String newEmail() {
        // nanoTime makes every address new, so each test registers its own player and gets fresh
        // balances.
        return "p" + System.nanoTime() + "@test.in";
    }

    /** Runs the main looper (moving the clock on) while background work finishes, until done holds. */
    public static void waitUntil(BooleanSupplier done) {
        // Checked before the first idle, so a condition that already holds returns without moving
        // the clock.
        boolean met = done.getAsBoolean();
        // At most 400 rounds: 20 s of looper time and at least 4 s of real time.
        for (int i = 0; i < 400 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            met = done.getAsBoolean();
        }
        assertTrue("timed out", met);
    }

    public static Intent nextStarted(Activity activity) {
        // A one-element array lets the lambda keep the intent. getNextStartedActivity removes the
        // intent it returns, so the first non-null one must be held on to.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    public static MainActivity loggedIn(String email) throws Exception {
        get("register?fullName=Tester&password=secret&dob=01-01-2000&email=" + email);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("secret");
        login.findViewById(R.id.button_login).performClick();
        // MainActivity is built from the intent the log-in started, so it gets whatever that
        // intent carries.
        return Robolectric.buildActivity(MainActivity.class, nextStarted(login)).setup().get();
    }

    /** Registers a new player (password "secret"), deposits and wins a first spin if asked; as the log-in answers. */
    public static ItemUser newPlayer(int deposit, int win) throws Exception {
        String email = newEmail();
        get("register?fullName=Test+Player&password=secret&dob=01-01-2000&email=" + email);
        String login = "login?password=secret&email=" + email;
        // Log-in is called twice: first for the user id, then again after the deposit and spin to
        // read the balances as they now stand.
        String id = new JSONObject(get(login)).getString("userid");
        if (deposit > 0) get("add_money?tnxId=T1&uid=" + id + "&orderAmt=" + deposit);
        if (win > 0) {
            get("get_spin?userid=" + id);
            get("spin_result?isWin=true&userid=" + id + "&winamt=" + win);
        }
        JSONObject user = new JSONObject(get(login));
        return new ItemUser(id, user.getString("username"), email, user.getString("refferal"),
                user.getInt("win_amt"), user.getInt("wallet_amt"), user.getString("dob"));
    }

    /** The showing dialog that holds the given view (not the progress dialog), or null. */
    public static Dialog shownDialogWith(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also returns dismissed dialogs, so only the ones still showing
            // count.
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) return dialog;
        }
        return null;
    }
}
