/*
 * Shows the signed-in user's transactions as six tabbed pages. On creation it asks LoadTransaction
 * for the history. When the reply succeeds, the six lists it returns become the pages of a
 * ViewPager, and the TabLayout mirrors them as tabs. Errors and a missing network end in a toast
 * instead, and the pager is left without an adapter.
 */
package com.app.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.asyncTask.LoadTransaction;
import com.app.interfaces.TransactionListener;
import com.app.items.ItemTransaction;
import com.app.utils.Constants;
import com.app.utils.Methods;
import com.google.android.material.tabs.TabLayout;
import com.play.spinnwin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentTransactionHistory extends Fragment {

    TabLayout tabLayout;
    ViewPager viewPager;
    Methods methods;
    ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_transaction_history, container, false);
        methods = new Methods(getActivity());
        // The task's onStart shows this dialog and onEnd dismisses it, so it covers the whole
        // request.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));

        tabLayout = rootView.findViewById(R.id.tab_layout);
        viewPager = rootView.findViewById(R.id.view_pager);

        loadTransactions();
        return rootView;
    }

    /**
     * Expects Constants.itemUser to be set, as LoginActivity does after a successful login. The
     * request goes out only when Methods reports a network.
     */
    private void loadTransactions() {
        if (methods.isNetworkAvailable()) {
            Map<String, String> params = new HashMap<>();
            params.put("userid", Constants.itemUser.getId());
            params.put("imeiNo", Constants.IMEINumber);

            LoadTransaction loadTransaction = new LoadTransaction(new TransactionListener() {
                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onEnd(String success, String registerSuccess, String message, ArrayList<ItemTransaction> spin,
                                  ArrayList<ItemTransaction> admin, ArrayList<ItemTransaction> referral,
                                  ArrayList<ItemTransaction> signUp, ArrayList<ItemTransaction> deposits,
                                  ArrayList<ItemTransaction> winWallet) {
                    // The reply can arrive after the fragment has left its activity. In that case
                    // nothing is touched, because getString and the views need an attached
                    // fragment.
                    if (getActivity() != null) {
                        progressDialog.dismiss();

                        // success "1" means the reply was read, and registerSuccess "true" means
                        // the server accepted the request. Otherwise the server's message is
                        // shown.
                        if (success.equals("1")) {
                            if (registerSuccess.equals("true")) {
                                // This list fixes the page order, and it must match titles below
                                // index by index: position 2 yields the referral list under the
                                // referral tab title.
                                final List<ArrayList<ItemTransaction>> lists = new ArrayList<>();
                                lists.add(spin);
                                lists.add(admin);
                                lists.add(referral);
                                lists.add(signUp);
                                lists.add(deposits);
                                lists.add(winWallet);
                                final int[] titles = {R.string.tab_spin, R.string.tab_admin, R.string.tab_referral,
                                        R.string.tab_sign_up, R.string.tab_deposits, R.string.tab_win_wallet};

                                // With six pages and a limit of six, all pages are created and
                                // kept alive together, so swiping back does not rebuild them.
                                viewPager.setOffscreenPageLimit(lists.size());
                                // The pages are child fragments of this one. Only the visible page
                                // is resumed; the others stay started.
                                viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                                    @NonNull
                                    @Override
                                    public Fragment getItem(int position) {
                                        return FragmentTransactions.newInstance(lists.get(position));
                                    }

                                    @Override
                                    public int getCount() {
                                        return lists.size();
                                    }

                                    @Override
                                    public CharSequence getPageTitle(int position) {
                                        return getString(titles[position]);
                                    }
                                });
                                // Builds one tab per page from getPageTitle and keeps tab
                                // selection and page selection linked.
                                tabLayout.setupWithViewPager(viewPager);
                            } else {
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.err_server_no_conn), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }, params);
            loadTransaction.execute();
        } else {
            // Without a network no task runs, and the dialog never appears.
            Toast.makeText(getActivity(), getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }
}
