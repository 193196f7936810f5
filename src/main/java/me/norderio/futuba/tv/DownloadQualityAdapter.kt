/*
 * Lists download quality options for single selection. Each row shows a label and a check mark on
 * the selected row. Tapping a row calls selectItem, which moves the selection, redraws all rows
 * and hands the chosen option to onItemClick.
 */
package me.norderio.futuba.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class DownloadQualityAdapter(
    private val options: List<DownloadQualityOption>,
    private val onItemClick: (DownloadQualityOption) -> Unit
) : RecyclerView.Adapter<DownloadQualityAdapter.DownloadQualityViewHolder>() {
    /**
     * Starts at 0, so the first option is checked before any tap; an empty list shows no check.
     */
    private var selectedIndex: Int = 0

    class DownloadQualityViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById(R.id.quality_label)
        val check: ImageView = view.findViewById(R.id.quality_check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadQualityViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_quality, parent, false)
        return DownloadQualityViewHolder(view)
    }

    override fun onBindViewHolder(holder: DownloadQualityViewHolder, position: Int) {
        val option = options[position]
        holder.label.text = option.label
        holder.check.visibility = if (position == selectedIndex) View.VISIBLE else View.GONE
        // The listener captures the position it was bound with.
        holder.itemView.setOnClickListener {
            selectItem(position)
        }
    }

    override fun getItemCount(): Int = options.size

    /**
     * notifyDataSetChanged rebinds every row so the old check hides: with three options, selecting
     * 2 shows the check only on row 2, then reports options[2].
     */
    fun selectItem(position: Int) {
        selectedIndex = position
        notifyDataSetChanged()
        onItemClick(options[position])
    }
}
