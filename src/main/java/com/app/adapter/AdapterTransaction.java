/*
 * Binds a list of transaction items to rows of a RecyclerView, inflating one transaction layout
 * per row and filling its text fields. Each holder finds its five text views once, when the row is
 * inflated. onBindViewHolder then reads the item at the given position and hides the reference
 * line when that item's reference is empty. It shows a plus in green or a minus in red depending
 * on whether the type is "cr". The list is stored by reference, not copied, so the row count and
 * contents follow whatever the caller's list holds when the adapter is next notified.
 */
package com.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.items.ItemTransaction;
import com.play.spinnwin.R;

import java.util.ArrayList;

public class AdapterTransaction extends RecyclerView.Adapter<AdapterTransaction.MyViewHolder> {


    private ArrayList<ItemTransaction> arrayList;
    private Context context;

    public AdapterTransaction(Context _context, ArrayList<ItemTransaction> _arrayList) {
        this.arrayList = _arrayList;
        this.context = _context;
    }

    @Override
    public AdapterTransaction.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the layout's own width and height parameters apply.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_transaction, parent, false);
        return new AdapterTransaction.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final AdapterTransaction.MyViewHolder holder, final int position) {

        holder.tv_trans_name.setText(arrayList.get(position).getTransName());
        holder.tv_trans_date.setText(arrayList.get(position).getTransDate());

        // Rows are recycled, so visibility must be set in both branches; otherwise a row reused
        // from an item without a reference would keep its line hidden.
        if (arrayList.get(position).getUtrId().isEmpty()) {
            holder.tv_trans_utr.setVisibility(View.GONE);
        } else {
            holder.tv_trans_utr.setVisibility(View.VISIBLE);
            holder.tv_trans_utr.setText("UTR: " + arrayList.get(position).getUtrId());
        }

        // The test ignores case, so "CR" or "Cr" also counts as a credit; any other type,
        // including an unknown one, is shown as a debit in red.
        if (arrayList.get(position).getTransType().equalsIgnoreCase("cr")) {
            holder.tv_trans_type.setText("+");
            // The amount is the currency string resource followed by the item's amount, with no
            // separator or formatting added.
            holder.tv_spin_amount.setText(context.getString(R.string.currency) + arrayList.get(position).getSpinAmount());
            holder.tv_spin_amount.setTextColor(ContextCompat.getColor(context, R.color.green_successful));
            holder.tv_trans_type.setTextColor(ContextCompat.getColor(context, R.color.green_successful));

        } else {
            holder.tv_trans_type.setText("-");
            holder.tv_spin_amount.setText(context.getString(R.string.currency) + arrayList.get(position).getSpinAmount());
            holder.tv_spin_amount.setTextColor(Color.RED);
            holder.tv_trans_type.setTextColor(Color.RED);
        }

    }


    /**
     * Returns the position itself as the id, so an id belongs to a slot in the list, not to a
     * particular transaction.
     */
    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tv_trans_name, tv_trans_type, tv_trans_date, tv_spin_amount, tv_trans_utr;

        MyViewHolder(View view) {
            super(view);

            tv_trans_name = view.findViewById(R.id.tv_trans_name);
            // The amount field is bound to the view with id tv_trans_amount, not one named after
            // the field.
            tv_spin_amount = view.findViewById(R.id.tv_trans_amount);
            tv_trans_type = view.findViewById(R.id.tv_trans_type);
            tv_trans_date = view.findViewById(R.id.tv_trans_date);
            tv_trans_utr = view.findViewById(R.id.tv_trans_utr);
        }
    }
}
