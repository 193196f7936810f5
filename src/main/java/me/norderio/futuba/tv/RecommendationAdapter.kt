/*
 * Holds a replaceable list of recommended videos and binds each one to a row with its title and a
 * Glide-loaded thumbnail. A click hands the item and its position to the callback given at
 * construction.
 */
package me.norderio.futuba.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * A recommended video on the player's shelf.
 */
data class RecommendationItem(
    val id: String,
    val title: String,
    val thumbnailUrl: String,
    val videoUrl: String
)

/**
 * The player's recommendations shelf; a click gives the item and its index.
 */
class RecommendationAdapter(
    private val onItemClick: (RecommendationItem, Int) -> Unit
) : RecyclerView.Adapter<RecommendationAdapter.RecommendationViewHolder>() {

    private val items = mutableListOf<RecommendationItem>()

    class RecommendationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.recommendation_thumbnail)
        val title: TextView = view.findViewById(R.id.recommendation_title)
    }

    /**
     * The elements are copied into items, so later changes to the caller's list do not show here.
     */
    fun setItems(newItems: List<RecommendationItem>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendationViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recommendation, parent, false)
        return RecommendationViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecommendationViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        // The bundled movie drawable shows until the thumbnail has loaded.
        Glide.with(holder.thumbnail).load(item.thumbnailUrl).placeholder(R.drawable.movie).into(holder.thumbnail)
        // Uses the position at bind time; setItems redraws every row, so it stays current.
        holder.itemView.setOnClickListener { onItemClick(item, position) }
    }

    override fun getItemCount(): Int = items.size
}
