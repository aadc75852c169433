/*
 * Checks the forgot-password form. An empty email is refused on the field, with no toast and no
 * dialog. A registered email brings the server's reply into a success dialog. setUp makes sure the
 * game server runs before each test creates the activity.
 */
package com.app.spinandwin;

import static com.app.SpinTestSupport.newPlayer;
import static com.app.SpinTestSupport.shownDialogWith;
import static com.app.SpinTestSupport.server;
import static com.app.SpinTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.app.items.ItemUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    private ForgotPasswordActivity activity;
    private EditText email;

    @Before
    public void setUp() throws Exception {
        server();
        activity = Robolectric.setupActivity(ForgotPasswordActivity.class);
        // Used by both tests, to type in and to read the field error.
        email = activity.findViewById(R.id.et_forgot_email);
    }

    @Test
    public void emptyEmailIsRefusedOnTheForm() throws Exception {
        activity.findViewById(R.id.button_forgot_submit).performClick();

        assertEquals(activity.getString(R.string.cannot_empty), email.getError().toString());
        // With no toast and no result dialog, the empty email never reached the server.
        assertNull(ShadowToast.getLatestToast());
        assertNull(shownDialogWith(R.id.tv_dialog_1));
    }

    @Test
    public void knownEmailShowsTheServersMessageInASuccessDialog() throws Exception {
        ItemUser player = newPlayer(0, 0);
        email.setText(player.getEmail());
        activity.findViewById(R.id.button_forgot_submit).performClick();
        // Waits for the result dialog; its title and body are read from what the server sent back.
        waitUntil(() -> shownDialogWith(R.id.tv_dialog_1) != null);

        Dialog dialog = shownDialogWith(R.id.tv_dialog_1);
        assertEquals("Success", ((TextView) dialog.findViewById(R.id.tv_dialog_1)).getText().toString());
        assertEquals("Password reset instructions were sent to " + player.getEmail(),
                ((TextView) dialog.findViewById(R.id.tv_dialog_2)).getText().toString());
    }
}
