/*
 * Drives the home, deposit and transactions tabs of a logged-in MainActivity. A spin must stop the
 * wheel on an item whose amount matches the result dialog and the new balances. A spin with an
 * empty wallet must open the deposit tab. The transaction history must build six tab pages, with
 * one sign-up entry. Each test logs in a fresh player through loggedIn, so the server that
 * startServer makes sure is running is the only thing they share.
 */
package com.app.fragments;

import static com.app.SpinTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.spinandwin.MainActivity;
import com.app.stub.GameServer;
import com.app.utils.Constants;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.play.spinnwin.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SpinHomeTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Makes sure the server runs before any test calls loggedIn or get; later calls reuse the
        // same URL.
        server();
    }

    /** Spins once and returns the amount of the item the wheel stopped at (item 0 at the top, clockwise). */
    private static int spin(MainActivity main, FragmentHome home, String result) {
        main.findViewById(R.id.iv_spin).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_1) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each item spans 18 degrees, so 20 items fill the wheel, and the wheel has to come to
        // rest exactly on an item boundary.
        float rotation = home.luckyWheelView.getRotation() % 360f;
        assertEquals(0f, rotation % 18f, 0.01f);
        // Item 0 sits at the top and items go clockwise, so after a rotation r the item at the top
        // is (360 - r) / 18. For example, r = 342 gives 18 / 18 = item 1, and r = 0 gives 360 %
        // 360 = item 0.
        int amount = Integer.parseInt(home.data.get(Math.round((360f - rotation) % 360f / 18f)).topText);
        // The dialog shows the absolute amount; the sign of topText tells a win from a loss.
        assertEquals(result + "\u20b9" + Math.abs(amount), ((TextView) dialog.findViewById(R.id.tv_dialog_1)).getText().toString());
        dialog.dismiss();
        return amount;
    }

    @Test
    public void spinTurnsTheWheelToTheTargetAndUpdatesWalletAndWinnings() throws Exception {
        MainActivity main = loggedIn(newEmail());
        get("add_money?orderAmt=500&uid=" + Constants.itemUser.getId());
        FragmentHome home = (FragmentHome) main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.home));

        int won = spin(main, home, "Congratulations, You've Won ");
        // Kept so that, after the next spin, the test can check this player was released once its
        // sound finished.
        MediaPlayer firstSound = home.mediaPlayer;
        // A win adds to the winnings on top of the sign-up bonus and leaves the 500 wallet as it
        // was.
        int winnings = GameServer.SIGNUP_BONUS + won;
        assertEquals("\u20b9 " + winnings, main.tv_winning.getText().toString());
        assertEquals("\u20b9 500", main.tv_wallet.getText().toString());

        int lost = spin(main, home, "Unfortunately, You've Lost ");
        assertEquals("the finished sound's player is released", ShadowMediaPlayer.State.END, shadowOf(firstSound).getState());
        // The lost amount is the item's signed amount, so for example -50 leaves 450 in the
        // wallet, while the winnings stay unchanged.
        assertEquals("\u20b9 " + (500 + lost), main.tv_wallet.getText().toString());
        assertEquals("\u20b9 " + winnings, main.tv_winning.getText().toString());
    }

    @Test
    public void emptyWalletOpensDeposit() throws Exception {
        // A fresh player starts with an empty wallet.
        MainActivity main = loggedIn(newEmail());
        main.findViewById(R.id.iv_spin).performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.deposit)) != null
                && main.findViewById(R.id.et_add_amount) != null);
        // The deposit tab is added with home hidden, not removed.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.home)).isHidden());
    }

    @Test
    public void transactionsFillOneListPerTabAndShowTheEmptyText() throws Exception {
        MainActivity main = loggedIn(newEmail());
        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        // Visited first, so the last assertion can check that leaving the withdraw tab removes it.
        navigation.setSelectedItemId(R.id.nav_withdraw);
        waitUntil(() -> main.findViewById(R.id.button_withdraw_submit) != null);
        navigation.setSelectedItemId(R.id.nav_transactions);
        FragmentTransactionHistory[] history = new FragmentTransactionHistory[1];
        // Six child fragments means the pager has created every tab's page.
        waitUntil(() -> (history[0] = (FragmentTransactionHistory) main.getSupportFragmentManager()
                .findFragmentByTag(main.getString(R.string.transactions))) != null
                && history[0].getChildFragmentManager().getFragments().size() == 6);

        // Page 3 is the Sign-up tab, which holds the bonus entry; page 0 lists spins, and a fresh
        // player has none.
        View signUp = page(history[0], 3), spins = page(history[0], 0);
        RecyclerView list = signUp.findViewById(R.id.rv_trans);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, signUp.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.VISIBLE, spins.findViewById(R.id.tv_empty).getVisibility());
        assertEquals("Sign-up", history[0].tabLayout.getTabAt(3).getText().toString());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.withdraw)));
    }

    private static View page(FragmentTransactionHistory history, int position) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives the page
        // fragments it adds.
        return history.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position).getView();
    }
}
