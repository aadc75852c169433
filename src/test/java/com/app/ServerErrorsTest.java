/*
 * Checks the two failure branches screens take on server calls. With the game server stopped, the
 * forgot-password submit and the splash screen's check must both toast err_server_no_conn. With
 * the server up but refusing a log-in, the login screen must show the server's own message and
 * start no activity. Each test drives the real activity under Robolectric and uses waitUntil to
 * run the main looper until a toast appears.
 */
package com.app;

import static com.app.SpinTestSupport.newPlayer;
import static com.app.SpinTestSupport.server;
import static com.app.SpinTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.app.items.ItemUser;
import com.app.spinandwin.ForgotPasswordActivity;
import com.app.spinandwin.LoginActivity;
import com.app.spinandwin.SplashActivity;
import com.app.stub.GameServer;
import com.play.spinnwin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;

/** The error paths the screens branch on: no server, and a server that refuses. */
@RunWith(RobolectricTestRunner.class)
public class ServerErrorsTest {

    @Test
    public void unreachableServerGivesTheNoConnectionToast() throws Exception {
        // Kept so the finally block can restart the server on the same port, which keeps the URL
        // held in the spinnwin.server property valid for the tests that run after this one.
        String url = server();
        Activity activity = Robolectric.setupActivity(ForgotPasswordActivity.class);
        ((EditText) activity.findViewById(R.id.et_forgot_email)).setText("someone@test.example");
        // From here every request to that URL fails to connect. The try/finally brings the server
        // back even when waitUntil times out.
        GameServer.stop();
        try {
            activity.findViewById(R.id.button_forgot_submit).performClick();
            // waitUntil fails with "timed out" if no toast shows within its 400 rounds.
            waitUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.err_server_no_conn), ShadowToast.getTextOfLatestToast());
            // The splash's version check says so too.
            ShadowToast.reset();
            Robolectric.setupActivity(SplashActivity.class);
            waitUntil(() -> ShadowToast.getLatestToast() != null);
        } finally {
            GameServer.start(URI.create(url).getPort());
        }
        // Checked after the restart, while the latest toast is still the one the splash screen
        // showed.
        assertEquals(activity.getString(R.string.err_server_no_conn), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedLoginShowsTheServersMessage() throws Exception {
        // A fresh player with password "secret", no deposit and no spin, so any other password is
        // wrong.
        ItemUser player = newPlayer(0, 0);
        Activity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.et_login_email)).setText(player.getEmail());
        ((EditText) activity.findViewById(R.id.et_login_password)).setText("not-the-password");
        activity.findViewById(R.id.button_login).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);

        // A literal, not a resource string: the text comes from the server's reply.
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // Null means the refused log-in did not open another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
