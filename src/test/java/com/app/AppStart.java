package com.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.spinandwin.SplashActivity;
import com.app.stub.GameServer;
import com.sabpaisa.stub.GatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app here (see README): the stand-in servers on 127.0.0.1, then SplashActivity under Robolectric, its
 * host; follows the activities it starts and prints the one that ends up showing with the text on its screen.
 * Not a test: surefire runs it only when asked by name (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port. Both properties are set before any activity is
        // built, so the app finds both servers from its first screen.
        System.setProperty("spinnwin.server", GameServer.start(0));
        System.setProperty("sabpaisa.server", new GatewayServer().start(0));
        System.out.println("Game server stand-in on " + System.getProperty("spinnwin.server")
                + ", payment gateway stand-in on " + System.getProperty("sabpaisa.server"));

        Activity showing = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 200 rounds of 100 ms move the looper clock on by 20 s. The short real sleep gives
        // background threads time to answer between rounds.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            Intent next = shadowOf(showing).getNextStartedActivity();
            // Intents without a component are skipped, since only a named class can be built.
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // Each started activity is built from its own intent, so extras reach it and the
                // chain can be followed to its last screen.
                showing = Robolectric.buildActivity(cls, next).setup().get();
            }
        }
        System.out.println("Showing: " + showing.getClass().getSimpleName());
        printTexts(showing.getWindow().getDecorView());
    }

    /**
     * Hidden or gone views are skipped with their whole subtree. An empty field prints its hint,
     * and a view with neither text nor hint prints nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
