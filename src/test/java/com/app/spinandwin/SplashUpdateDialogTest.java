/*
 * Checks that the splash screen reacts to a game server reporting a newer version than the app. It
 * shows the update dialog with its message and starts no other activity. The server is started and
 * its latestVersion raised before the activity is launched. The main looper is then run until a
 * dialog holding the update button shows.
 */
package com.app.spinandwin;

import static com.app.SpinTestSupport.shownDialogWith;
import static com.app.SpinTestSupport.server;
import static com.app.SpinTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.app.stub.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashUpdateDialogTest {

    @After
    public void tearDown() {
        // Put back after every test because GameServer.latestVersion is static and shared by every
        // test in the JVM.
        GameServer.latestVersion = "1.0";
    }

    @Test
    public void newerServerVersionAsksToUpdateAndGoesNoFurther() throws Exception {
        server();
        GameServer.latestVersion = "2.0";
        // A device has an id (the splash keeps it as Constants.IMEINumber for later requests); Robolectric has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "test-device");
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
        // The dialog appears only after the version check answers, so the test polls for it
        // instead of asserting at once.
        waitUntil(() -> shownDialogWith(R.id.button_update) != null);

        Dialog dialog = shownDialogWith(R.id.button_update);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_update).getVisibility());
        assertEquals("Your app version is old, please update to latest",
                ((TextView) dialog.findViewById(R.id.tv_dialog_1)).getText().toString());
        // No next started activity means the splash stopped at the dialog and did not move on.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
