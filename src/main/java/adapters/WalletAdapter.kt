/*
 * Binds wallet rows, each showing the endpoint's bank name split at spaces, a check image for the
 * selected mapping only, and a logo. The logo is first chosen by a case-insensitive name match,
 * then BankLogoLoader.loadLogo is called for every row with the bank id. The list and listener are
 * fixed at construction by the init block. Taps reach the listener with the row position as the
 * view's tag.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.BankLogoLoader
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping

class WalletAdapter(listdata: ArrayList<ActiveMapping>, listener: View.OnClickListener) :
    RecyclerView.Adapter<WalletAdapter.WalletViewHolder>() {
    private var items: ArrayList<ActiveMapping>
    private val clickListener: View.OnClickListener


    class WalletViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val walletImage: ImageView
        val walletName: TextView
        val selectedImage: ImageView

        init {
            walletImage = itemView.findViewById(R.id.wallet_image)
            walletName = itemView.findViewById(R.id.wallet_name)
            selectedImage = itemView.findViewById(R.id.selected_image)
        }
    }

    // Constructor
    init {
        items = listdata
        clickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WalletViewHolder {
        val view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.itemview_wallet, parent, false)
        return WalletViewHolder(view)
    }

    override fun onBindViewHolder(holder: WalletViewHolder, position: Int) {
        val mapping = items[position]
        holder.walletName.setText(mapping.endpoint?.bankName?.replace(" ", "\n"))
        // A null flag counts as unselected, so the check image is hidden.
        holder.selectedImage.visibility = if (mapping.isSelectedAndroid == true) View.VISIBLE else View.GONE


        // Set the logo resource based on the bank name
        val bankName: String? = mapping.endpoint?.bankName
        // Matching ignores case, so upper- and lower-case spellings of a listed name pick the same
        // drawable. A null name equals none of these strings and yields null.
        val bankLogoRes = when {
            bankName.equals("AMAZONPAY", ignoreCase = true) -> R.drawable.amazon_logo
            bankName.equals("Airtel money", ignoreCase = true) -> R.drawable.airtel_logo
            bankName.equals("Phonepe", ignoreCase = true) -> R.drawable.phone_pay_logo
            bankName.equals("Paytm", ignoreCase = true) -> R.drawable.paytm_logo
            bankName.equals("FreeCharge", ignoreCase = true) -> R.drawable.free_charge_logo
            bankName.equals("OLAMoney", ignoreCase = true) -> R.drawable.ola_money_logo
            bankName.equals("Reliance Jio Money", ignoreCase = true) -> R.drawable.relience_jio_logo
            else -> null
        }
        bankLogoRes?.let {
            holder.walletImage.setImageResource(it)
        }

        // Called for each row whatever the name match gave, so anything it sets lands after the
        // drawable chosen above. A null bankId is sent as the text "null".
        BankLogoLoader.loadLogo(
            holder.itemView.context,
            holder.walletImage, // ImageView to bind the logo to
            items.get(position).endpoint?.bankId.toString()
        )
        holder.itemView.setOnClickListener { view ->
            view.tag = position
            clickListener.onClick(view)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
