/*
 * Shows cash and bank-transfer payment modes as rows, each with a label and an image button. The
 * button's drawable depends on both the paymode id and the isSelectedAndroid flag. The list is
 * fixed at construction and selection state lives in the models, so the caller changes the flags
 * and asks the adapter to refresh. Taps are forwarded to the shared listener with the row position
 * in the view's tag.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.models.ActiveMapping
import java.util.ArrayList

class CashModeAdapter(listdata: ArrayList<ActiveMapping>, private val listener: View.OnClickListener) : RecyclerView.Adapter<CashModeAdapter.CashModeViewHolder>() {
    private var items: ArrayList<ActiveMapping> = listdata

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CashModeViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val listItem = layoutInflater.inflate(R.layout.itemview_cash, parent, false)
        return CashModeViewHolder(listItem)
    }

    override fun onBindViewHolder(holder: CashModeViewHolder, position: Int) {
        val mappingModel = items[position]
        // The call is plain let, not ?.let, so a missing paymode or id reaches formatPaymodeName
        // as null and gets the fallback label.
        holder.nameView.text = mappingModel.paymode?.paymodeId.let { formatPaymodeName(it) }
        // Ids 5, 13 and 4 each have their own enabled/disabled drawable pair. Every other id, null
        // included, uses the last pair, which matches the fallback label.
        if (mappingModel.paymode?.paymodeId == 5) {
            if (mappingModel.isSelectedAndroid == true) {
                holder.button.setImageResource(R.drawable.neft_cash_mode_logo_enabled)
            } else {
                holder.button.setImageResource(R.drawable.neft_cash_mode_logo_disabled)
            }

        } else if (mappingModel.paymode?.paymodeId == 13) {
            if (mappingModel.isSelectedAndroid == true) {
                holder.button.setImageResource(R.drawable.bank_cash_mode_logo_enabled)
            } else {
                holder.button.setImageResource(R.drawable.bank_cash_mode_logo_disabled)
            }

        } else if (mappingModel.paymode?.paymodeId == 4) {
            if (mappingModel.isSelectedAndroid == true) {
                holder.button.setImageResource(R.drawable.rupee_cash_mode_logo)
            } else {
                holder.button.setImageResource(R.drawable.rupee_cash_mode_logo_disable)
            }

        } else {
            if (mappingModel.isSelectedAndroid == true) {
                holder.button.setImageResource(R.drawable.imps_cash_mode_logo_enabled)
            } else {
                holder.button.setImageResource(R.drawable.imps_cash_mode_logo_disabled)
            }
        }

        // A null flag counts as unselected here, as in the drawable choice above, so the button's
        // selected state and its image agree.
        holder.button.setSelected(mappingModel.isSelectedAndroid == true)
        holder.itemView.setOnClickListener {
            it.tag = position
            listener.onClick(it)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class CashModeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val nameView: TextView = itemView.findViewById(R.id.cash_mode_name)
        val button: ImageButton = itemView.findViewById(R.id.cash)
    }

    /**
     * For example, 13 gives "E-RTGS", while 7 and null both give "E-IMPS".
     */
    private fun formatPaymodeName(paymodeId: Int?): CharSequence {
        return when (paymodeId){
            13 -> "E-RTGS" //Paymode ID : 13
            5 -> "E-NEFT"   //Paymode ID : 5
            4 -> "CASH"      //Paymode ID : 4
            else ->
                "E-IMPS"

        }

    }
}
