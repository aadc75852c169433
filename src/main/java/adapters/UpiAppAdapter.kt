/*
 * Binds payment app rows, each showing the paymode name broken at spaces and, for four exact
 * names, a bundled logo. The list is set once in the constructor. A tap passes the row's view,
 * tagged with its position, to the shared listener.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import java.util.ArrayList

/**
 * Lists the UPI apps that a payment can open. Logos are bundled drawables picked by paymode name.
 */
class UpiAppAdapter(listdata: ArrayList<ActiveMapping>, private val listener: View.OnClickListener) : RecyclerView.Adapter<UpiAppAdapter.WalletViewHolder>() {
    private var items: ArrayList<ActiveMapping> = listdata

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WalletViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val listItem = layoutInflater.inflate(R.layout.itemview_wallet, parent, false)
        return WalletViewHolder(listItem)
    }

    override fun onBindViewHolder(holder: WalletViewHolder, position: Int) {
        val mappingModel = items[position]
        // Every space becomes a line break, so "A B C" shows on three lines. A missing paymode or
        // name leaves the text empty.
        holder.nameView.text = mappingModel.paymode?.paymodeName?.replace(" ","\n")

        // Names must match exactly, case included. Any other name clears the logo a recycled row
        // had.
        if(mappingModel.paymode?.paymodeName=="Google Pay"){
            holder.logoView.setImageResource(R.drawable.ic_googlepay_logo)
        }else if(mappingModel.paymode?.paymodeName=="Paytm"){
            holder.logoView.setImageResource(R.drawable.paytm_logo)
        }else if(mappingModel.paymode?.paymodeName=="PhonePe"){
            holder.logoView.setImageResource(R.drawable.phone_pay_logo)
        }
        else if(mappingModel.paymode?.paymodeName=="BHIM"){
            holder.logoView.setImageResource(R.drawable.ic_bhim_logo)
        } else holder.logoView.setImageDrawable(null)
        // The position is captured at bind time and written into the tag on each tap, so the
        // listener reads from the view which row was chosen.
        holder.itemView.setOnClickListener {
            it.tag = position
            listener.onClick(it)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class WalletViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logoView: ImageView = itemView.findViewById(R.id.wallet_image)
        val nameView: TextView = itemView.findViewById(R.id.wallet_name)
    }
}
