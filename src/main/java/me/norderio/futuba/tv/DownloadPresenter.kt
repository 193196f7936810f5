/*
 * Binds AppDownloadManager tasks into leanback rows built from item_download, showing title,
 * status text, progress bar and icon. onBindViewHolder first ignores items that are not tasks. It
 * then handles id 0 as a blank placeholder, and otherwise maps each task status to a text, a bar
 * state and an icon. The bar is determinate only for a RUNNING task with a known percentage. Views
 * are recycled, so each branch sets every field it uses.
 */
package me.norderio.futuba.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.leanback.widget.Presenter

class DownloadPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_download, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // Items of any other type return early, leaving the row's views as they were last bound.
        val task = item as? AppDownloadManager.Task ?: return
        val view = viewHolder.view
        
        val titleView = view.findViewById<TextView>(R.id.download_title)
        val statusView = view.findViewById<TextView>(R.id.download_status)
        val progressBar = view.findViewById<ProgressBar>(R.id.download_progress)
        val iconView = view.findViewById<ImageView>(R.id.download_icon)
        
        titleView.text = task.title

        // A task with id 0 is a placeholder entry without a real download
        if (task.id == 0L) {
            statusView.text = ""
            progressBar.visibility = View.GONE
            iconView.setImageResource(R.drawable.ic_download)
            return
        }
        
        // Every branch sets visibility and icon, because a recycled row may still carry GONE or
        // another icon from an earlier task.
        when (task.status) {
            AppDownloadManager.Status.QUEUED -> {
                statusView.text = "Ожидание..."
                progressBar.visibility = View.VISIBLE
                progressBar.isIndeterminate = true
                iconView.setImageResource(R.drawable.ic_download)
            }
            AppDownloadManager.Status.RUNNING -> {
                // A negative progress means the percentage is unknown: progress 42 shows
                // "Загрузка: 42%" with the bar at 42, while -1 shows only "Загрузка..." with an
                // indeterminate bar.
                if (task.progress >= 0) {
                    statusView.text = "Загрузка: ${task.progress}%"
                    progressBar.visibility = View.VISIBLE
                    progressBar.isIndeterminate = false
                    progressBar.progress = task.progress
                } else {
                    statusView.text = "Загрузка..."
                    progressBar.visibility = View.VISIBLE
                    progressBar.isIndeterminate = true
                }
                iconView.setImageResource(R.drawable.ic_download)
            }
            // A finished download shows the play icon and hides the bar.
            AppDownloadManager.Status.COMPLETED -> {
                statusView.text = "Готово"
                progressBar.visibility = View.GONE
                iconView.setImageResource(R.drawable.ic_play)
            }
            AppDownloadManager.Status.FAILED -> {
                statusView.text = "Ошибка"
                progressBar.visibility = View.GONE
                iconView.setImageResource(R.drawable.ic_error)
            }
            AppDownloadManager.Status.CANCELED -> {
                statusView.text = "Отменено"
                progressBar.visibility = View.GONE
                iconView.setImageResource(R.drawable.ic_error)
            }
        }
    }

    /**
     * Nothing beyond the view is held, so there is nothing to release.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        // Nothing to unbind
    }
}
