/*
 * Hosts the bottom navigation and the wallet and winnings labels. Each menu choice goes through
 * loadFrag, which pops earlier pages off the back stack. It then either replaces the frame with
 * Home or hides the current page and adds the chosen one with a back-stack entry. The two labels
 * are filled once from Constants.itemUser at creation.
 */
package com.app.spinandwin;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.app.fragments.FragmentAddMoney;
import com.app.fragments.FragmentHome;
import com.app.fragments.FragmentTransactionHistory;
import com.app.fragments.FragmentWithdraw;
import com.app.utils.Constants;
import com.app.utils.Methods;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

public class MainActivity extends AppCompatActivity {

    public TextView tv_wallet, tv_winning;
    BottomNavigationView bottomNavigationView;
    Methods methods;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        methods = new Methods(this);
        methods.setStatusColor(getWindow());

        tv_wallet = findViewById(R.id.tv_wallet);
        tv_winning = findViewById(R.id.tv_winning);
        // Needs Constants.itemUser to be set before this activity starts. Each amount is shown
        // after the rupee sign and a space, for example for 150.
        tv_wallet.setText("\u20b9 " + Constants.itemUser.getWalletAmount());
        tv_winning.setText("\u20b9 " + Constants.itemUser.getWinAmount());

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        final NavigationBarView.OnItemSelectedListener onItemSelectedListener = new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Any id other than the three listed, Home included, falls through to
                // FragmentHome.
                if (item.getItemId() == R.id.nav_deposit) {
                    loadFrag(new FragmentAddMoney(), getString(R.string.deposit), getSupportFragmentManager());
                } else if (item.getItemId() == R.id.nav_withdraw) {
                    loadFrag(new FragmentWithdraw(), getString(R.string.withdraw), getSupportFragmentManager());
                } else if (item.getItemId() == R.id.nav_transactions) {
                    loadFrag(new FragmentTransactionHistory(), getString(R.string.transactions), getSupportFragmentManager());
                } else {
                    loadFrag(new FragmentHome(), getString(R.string.home), getSupportFragmentManager());
                }
                // Returning true marks the tapped item as selected.
                return true;
            }
        };
        bottomNavigationView.setOnItemSelectedListener(onItemSelectedListener);
        // Home stays selected while FragmentHome has opened Deposit by itself: selecting it again goes home.
        bottomNavigationView.setOnItemReselectedListener(new NavigationBarView.OnItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(@NonNull MenuItem item) {
                onItemSelectedListener.onNavigationItemSelected(item);
            }
        });

        // The back key returns to Home: keep the selected item in step.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    bottomNavigationView.getMenu().findItem(R.id.nav_home).setChecked(true);
                }
            }
        });

        // The first screen is Home, loaded by replace, so the back stack starts empty.
        loadFrag(new FragmentHome(), getString(R.string.home), getSupportFragmentManager());
    }

    /**
     * Pages are told apart by the name argument. Only the Home title takes the replace branch, so
     * Home passed under another title would be stacked like any other page.
     */
    public void loadFrag(Fragment f1, String name, FragmentManager fm) {
        // popBackStack is asynchronous, so the count does not drop during the loop. It is called
        // once per existing entry, for example twice when two pages are stacked.
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
        FragmentTransaction ft = fm.beginTransaction();
        if (!name.equals(getString(R.string.home))) {
            ft.hide(fm.getFragments().get(fm.getBackStackEntryCount()));
            ft.add(R.id.frame_layout, f1, name);
            // The entry lets the back key undo this add, which shows the hidden page again.
            ft.addToBackStack(name);
        } else {
            ft.replace(R.id.frame_layout, f1, name);
        }
        // Commits even after the activity state was saved; the change is then lost on restore
        // instead of throwing.
        ft.commitAllowingStateLoss();
    }
}
