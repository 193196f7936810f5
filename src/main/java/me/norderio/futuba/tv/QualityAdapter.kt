/*
 * Shows quality labels with a check mark on the selected row. A click, or a direct call to
 * selectItem, moves the selection, redraws every row and reports the new index to onItemClick.
 */
package me.norderio.futuba.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * A playback quality: its label and the height it stands for (null for automatic).
 */
data class QualityOption(val label: String, val height: String?)

/**
 * The player's quality list. The checked row follows selectItem.
 */
class QualityAdapter(
    private val options: List<QualityOption>,
    private var selectedIndex: Int,
    private val onItemClick: (Int) -> Unit
) : RecyclerView.Adapter<QualityAdapter.QualityViewHolder>() {

    class QualityViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById(R.id.quality_label)
        val check: ImageView = view.findViewById(R.id.quality_check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QualityViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_quality, parent, false)
        return QualityViewHolder(view)
    }

    override fun onBindViewHolder(holder: QualityViewHolder, position: Int) {
        holder.label.text = options[position].label
        holder.check.visibility = if (position == selectedIndex) View.VISIBLE else View.GONE
        // Uses the position captured at bind time; options is fixed, so positions do not shift.
        holder.itemView.setOnClickListener { selectItem(position) }
    }

    override fun getItemCount(): Int = options.size

    /**
     * Calling this from outside also fires onItemClick, just as a click would.
     */
    fun selectItem(position: Int) {
        selectedIndex = position
        // The whole list is redrawn so both the old and the new row update their check.
        notifyDataSetChanged()
        onItemClick(position)
    }
}
