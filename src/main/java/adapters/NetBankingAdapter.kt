package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.BankLogoLoader
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import com.squareup.picasso.Picasso
import java.util.ArrayList

class NetBankingAdapter(listdata: ArrayList<ActiveMapping>, private val listener: View.OnClickListener) : RecyclerView.Adapter<NetBankingAdapter.NetBankingViewHolder>() {
    private var items: ArrayList<ActiveMapping> = listdata

    fun getItems(): ArrayList<ActiveMapping> = items

    /**
     * Setting a new list redraws every row.
     */
    fun setItems(value: ArrayList<ActiveMapping>) {
        items = value
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NetBankingViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val listItem = layoutInflater.inflate(R.layout.itemview_netbanking, parent, false)
        return NetBankingViewHolder(listItem)
    }

    override fun onBindViewHolder(holder: NetBankingViewHolder, position: Int) {
        holder.nameView.text = items[position].endpoint?.bankName
        // A null isSelectedAndroid leaves the radio unchecked.
        holder.radioButton.isChecked = items[position].isSelectedAndroid == true
        // A logo is set and shown only when imageUrl is non-empty; otherwise a recycled row's
        // logo is hidden. A null bankId is passed as the text "null".
        if(!items[position].imageUrl.isNullOrEmpty()) {
            // Falls back to loading the remote image when no bundled logo matches the bank id
            if(!BankLogoLoader.load(holder.itemView.context, holder.logoView, items[position].endpoint?.bankId.toString()))
                Picasso.get().load(items[position].imageUrl).into(holder.logoView)
            holder.logoView.visibility = View.VISIBLE
            } else holder.logoView.visibility = View.GONE
        holder.itemView.setOnClickListener {
            // The tag carries the position captured at bind time for the listener.
            it.tag = position
            listener.onClick(it)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class NetBankingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logoView: ImageView = itemView.findViewById(R.id.bank_logo)
        val nameView: TextView = itemView.findViewById(R.id.bank_name)
        val radioButton: RadioButton = itemView.findViewById(R.id.radio_selection)

    }
}
