/*
 * Renders card-type rows, each with a remotely loaded image and a radio-style marker driven by
 * selectedIndex. The caller replaces the list through setItems, which redraws every row, and sets
 * selectedIndex. Taps on a row go to the shared listener with the row position in the view's tag.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.sabpaisa.gateway.android.sdk.R
import com.sabpaisa.gateway.android.sdk.models.CardTypeModel
import com.squareup.picasso.Picasso
import java.util.ArrayList

class CardTypeAdapter(listdata: ArrayList<CardTypeModel>, private val listener: View.OnClickListener) : RecyclerView.Adapter<CardTypeAdapter.CardTypeViewHolder>() {
    private var items: ArrayList<CardTypeModel> = listdata
    /**
     * -1 means nothing is chosen. Any other value is compared with each model's index field, not
     * with its position in the list.
     */
    var selectedIndex: Int = -1
    /**
     * Assigned in onCreateViewHolder, which RecyclerView runs before a holder reaches
     * onBindViewHolder, so binding finds it set.
     */
    private var picasso: Picasso? = null

    fun setItems(items: ArrayList<CardTypeModel>){
        this.items = items
        this.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardTypeViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val listItem = layoutInflater.inflate(R.layout.itemview_cardtype, parent, false)
        // Binding uses Picasso's shared instance, with its one set of threads and cache.
        picasso = Picasso.get()
        return CardTypeViewHolder(listItem)
    }

    override fun onBindViewHolder(holder: CardTypeViewHolder, position: Int) {
        val mappingModel = items[position]

        picasso?.load(items[position].imageUrl)?.into(holder.titleView)

        // With no selection, every row shows the plain radio. With one, such as selectedIndex 2,
        // only the model whose index is 2 gets the selected icon, and the rest get the
        // not-selected card icon.
        if ((selectedIndex != -1)) {
            if ((selectedIndex == mappingModel.index))
                holder.radioView.setImageResource(R.drawable.ic_selected_card_type)
        else
            holder.radioView.setImageResource(R.drawable.card_not_selected)
       } else holder.radioView.setImageResource(R.drawable.radio_notselected)


        holder.itemView.setOnClickListener {
            it.tag = position
            listener.onClick(it)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class CardTypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val titleView: ImageView = itemView.findViewById(R.id.title)
        val radioView: ImageView = itemView.findViewById(R.id.radio)

    }
}
