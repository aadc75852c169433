/*
 * Lists donation options, each with an amount-bearing title and a toggle button. Rows whose
 * donationDetailsId appears in the selectedIds list shared with the caller are highlighted. The
 * adapter only reads that list: a tap flips the toggle's look at once and tells the listener the
 * row position, leaving the caller to update the ids and rebind.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.models.DonationData
import java.util.ArrayList

class DonationAdapter(
    listdata: ArrayList<DonationData>,
    donationSelectedIndex: ArrayList<Int>,
    private val listener: View.OnClickListener
) :
    RecyclerView.Adapter<DonationAdapter.DonationViewHolder>() {
    val items: ArrayList<DonationData> = listdata
    /**
     * This is the same list object the caller passed in, not a copy, so the caller's changes show
     * on the next bind.
     */
    private val selectedIds: ArrayList<Int> = donationSelectedIndex

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DonationViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val listItem = layoutInflater.inflate(R.layout.itemview_donation, parent, false)
        return DonationViewHolder(listItem)
    }

    override fun onBindViewHolder(holder: DonationViewHolder, position: Int) {

        // Every "Donate" in the name gets the amount after it. For example, "Donate to X" with
        // amount 100 becomes "Donate Rs 100  to X", with two spaces before "to".
        holder.titleView.text = items[position].donationName.replace(
            "Donate",
            "Donate Rs ${items[position].donationAmount} "
        )
        if (itemCount == 1) {
            holder.separator.visibility = View.GONE
        }
        holder.toggleButton.isSelected =
            selectedIds.contains(items[position].donationDetailsId)

        if (selectedIds.contains(items[position].donationDetailsId)) {
            holder.titleView.setTextColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    R.color.background_selected_payment_type_green
                )
            )
        } else
            holder.titleView.setTextColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    R.color.time_remaining_grey
                )
            )

        holder.toggleButton.setOnClickListener {
            holder.toggleButton.isSelected = !holder.toggleButton.isSelected
            // The listener gets a new, unattached View that carries only the position tag, not the
            // button that was tapped.
            listener.onClick(View(holder.itemView.context).apply {
                tag = position
            })
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    class DonationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.donation_text)
        val toggleButton: Button = itemView.findViewById(R.id.donation_toggle_image)
        val separator: View = itemView.findViewById(R.id.seperator)
    }
}
