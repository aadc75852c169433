/*
 * Lists a user's transactions in a vertical RecyclerView, using the list passed through
 * newInstance. When that list is empty, it shows an empty-state text instead.
 */
package com.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.adapter.AdapterTransaction;
import com.app.items.ItemTransaction;
import com.app.utils.Methods;
import com.play.spinnwin.R;

import java.util.ArrayList;

public class FragmentTransactions extends Fragment {

    RecyclerView rv_trans;
    AdapterTransaction adapterTransaction;
    TextView tv_empty;
    ArrayList<ItemTransaction> arrayList_transaction;
    Methods methods;

    /**
     * Passes the list through the fragment arguments as a Serializable under the key "array", so
     * it is still there when the fragment is recreated.
     */
    public static FragmentTransactions newInstance(ArrayList<ItemTransaction> array_trans) {
        FragmentTransactions fragment = new FragmentTransactions();
        Bundle args = new Bundle();
        args.putSerializable("array", array_trans);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_transaction, container, false);
        methods = new Methods(getActivity());
        // getArguments is non-null only when the fragment was built through newInstance, and the
        // list read back is the one stored there.
        arrayList_transaction = (ArrayList) getArguments().getSerializable("array");
        rv_trans = rootView.findViewById(R.id.rv_trans);
        rv_trans.setLayoutManager(new LinearLayoutManager(getActivity()));
        tv_empty = rootView.findViewById(R.id.tv_empty);

        // Exactly one of the list and the empty text is left visible: the list when there is at
        // least one transaction, the empty text when there are none.
        if (arrayList_transaction.size() > 0) {
            adapterTransaction = new AdapterTransaction(getActivity(), arrayList_transaction);
            rv_trans.setAdapter(adapterTransaction);

            rv_trans.setVisibility(View.VISIBLE);
            tv_empty.setVisibility(View.GONE);
        } else {
            tv_empty.setVisibility(View.VISIBLE);
            rv_trans.setVisibility(View.GONE);
        }

        return rootView;
    }
}
