/*
 * Shows download tasks in leanback rows grouped by status: running or queued, completed, and
 * failed or canceled, with a placeholder row when there are none. Each update first merges the
 * manager's live tasks with the stored downloads, dropping stored entries whose file path a live
 * task already has. The view is filled once in onViewCreated, and after that only while resumed,
 * because the listener is added in onResume and removed in onPause. Clicking an item opens a
 * completed video, removes a failed or canceled task, or cancels any other task.
 */
package me.norderio.futuba.tv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener

import java.io.File

class DownloadsFragment : RowsSupportFragment() {

        private val rowsAdapter = androidx.leanback.widget.ArrayObjectAdapter(androidx.leanback.widget.ListRowPresenter())
        /**
         * Each row keeps its own adapter across rebuilds, so the in-place refresh can replace
         * items by position without creating new rows.
         */
        private val activeAdapter = androidx.leanback.widget.ArrayObjectAdapter(DownloadPresenter())
        private val completedAdapter = androidx.leanback.widget.ArrayObjectAdapter(DownloadPresenter())
        private val failedAdapter = androidx.leanback.widget.ArrayObjectAdapter(DownloadPresenter())
        private val emptyAdapter = androidx.leanback.widget.ArrayObjectAdapter(DownloadPresenter())

    /**
     * Task ids shown in each row after the last full rebuild. They decide whether an update can
     * skip rebuilding the rows; null until the first rebuild, so the first load always builds.
     */
    private var lastActiveIds: Set<Long>? = null
    private var lastCompletedIds: Set<Long>? = null
    private var lastFailedIds: Set<Long>? = null

    /**
     * Runs a full regroup on every change the manager reports, only between onResume and onPause.
     */
    private val downloadListener = object : AppDownloadManager.Listener {
            override fun onUpdated(tasks: List<AppDownloadManager.Task>) {
                loadDownloads(tasks)
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Attached once here; loadDownloads only changes this adapter's contents, never swaps
            // it.
            adapter = rowsAdapter
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            setOnItemViewClickedListener(OnItemViewClickedListener { _, item, _, _ ->
                // The "no downloads" placeholder (id 0) is not a download and does nothing.
                if (item is AppDownloadManager.Task && item.id != 0L) {
                    when (item.status) {
                        AppDownloadManager.Status.COMPLETED -> openVideo(item)
                        AppDownloadManager.Status.FAILED -> {
                            AppDownloadManager.removeTask(item)
                            Toast.makeText(context, "Загрузка удалена", Toast.LENGTH_SHORT).show()
                        }
                        AppDownloadManager.Status.CANCELED -> {
                            AppDownloadManager.removeTask(item)
                            Toast.makeText(context, "Загрузка удалена", Toast.LENGTH_SHORT).show()
                        }
                        else -> {
                            AppDownloadManager.cancel(item.id)
                            Toast.makeText(context, "Загрузка отменена", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })

            // Fills the rows before the first callback, since the listener only starts in
            // onResume.
            loadDownloads(AppDownloadManager.tasks)
        }

        override fun onResume() {
            super.onResume()
            AppDownloadManager.addListener(downloadListener)
        }

        override fun onPause() {
            super.onPause()
            AppDownloadManager.removeListener(downloadListener)
        }

        private fun loadDownloads(downloads: List<AppDownloadManager.Task>) {
            val merged = mergeWithStored(downloads)
            val active = merged.filter {
                it.status == AppDownloadManager.Status.RUNNING || it.status == AppDownloadManager.Status.QUEUED
            }
            val completed = merged.filter {
                it.status == AppDownloadManager.Status.COMPLETED
            }
            val failed = merged.filter {
                it.status == AppDownloadManager.Status.FAILED ||
                        it.status == AppDownloadManager.Status.CANCELED
            }

            val activeIds = active.map { it.id }.toSet()
            val completedIds = completed.map { it.id }.toSet()
            val failedIds = failed.map { it.id }.toSet()

            // Same set of tasks in each row: only refresh the visible items
            if (activeIds == lastActiveIds &&
                completedIds == lastCompletedIds &&
                failedIds == lastFailedIds) {
                // Membership is unchanged, so the fresh copies replace the items in place instead
                // of the rows being rebuilt.
                active.forEachIndexed { i, task -> activeAdapter.replace(i, task) }
                // Equal id sets mean equal list sizes, so every index here already exists in the
                // adapter.
                completed.forEachIndexed { i, task -> completedAdapter.replace(i, task) }
                failed.forEachIndexed { i, task -> failedAdapter.replace(i, task) }
                return
            }

            // The rows are re-added in a fixed order (active, completed, failed), and empty groups
            // get no row.
            rowsAdapter.clear()

            activeAdapter.clear()
            completedAdapter.clear()
            failedAdapter.clear()
            emptyAdapter.clear()

            if (active.isNotEmpty()) {
                active.forEach { activeAdapter.add(it) }
                rowsAdapter.add(ListRow(HeaderItem("Загружаются"), activeAdapter))
            }

            if (completed.isNotEmpty()) {
                completed.forEach { completedAdapter.add(it) }
                rowsAdapter.add(ListRow(HeaderItem("Завершённые"), completedAdapter))
            }

            if (failed.isNotEmpty()) {
                failed.forEach { failedAdapter.add(it) }
                rowsAdapter.add(ListRow(HeaderItem("Ошибки"), failedAdapter))
            }

            // Reached only when all three groups are empty, so the placeholder is the sole row;
            // its id sets are all empty, and the next empty update takes the fast path and leaves
            // it in place.
            if (rowsAdapter.size() == 0) {
                emptyAdapter.add(
                    AppDownloadManager.Task(
                        0L,
                        "Нет загрузок",
                        "",
                        false,
                        0L,
                        0,
                        AppDownloadManager.Status.QUEUED
                    )
                )
                rowsAdapter.add(ListRow(HeaderItem(""), emptyAdapter))
            }

            // Recorded only after a rebuild, so the fast path always compares against the rows
            // actually on screen.
            lastActiveIds = activeIds
            lastCompletedIds = completedIds
            lastFailedIds = failedIds
        }

        private fun mergeWithStored(downloads: List<AppDownloadManager.Task>): List<AppDownloadManager.Task> {
            val stored = AppDownloadManager.getStoredDownloads(requireContext())

            // Live tasks with a null path add nothing to this set.
            val existing = downloads
                .mapNotNull { it.filePath }
                .toSet()

            val result = downloads.toMutableList()

            // Example: live paths {a.mp4} and stored paths a.mp4, b.mp4 give the live a.mp4 plus
            // the stored b.mp4. A stored entry with a null path is always added, because null is
            // never in the set.
            stored.forEach {
                if (it.filePath !in existing) {
                    result.add(it)
                }
            }

            return result
        }


        private fun openVideo(item: AppDownloadManager.Task) {
            // A task without a file path cannot be opened, so the click does nothing.
            val path = item.filePath ?: return

            try {
                val file = File(path)
                // The authority is the package name plus ".fileprovider". If the file is outside
                // the provider's configured paths, this call throws, and the catch below shows the
                // error toast.
                val uri = FileProvider.getUriForFile(
                    requireContext(),
                    "${requireContext().packageName}.fileprovider",
                    file
                )

                // The player gets the content URI as a string rather than the raw file path.
                val intent = Intent(requireContext(), ExoPlayerActivity::class.java).apply {
                    putExtra("VIDEO_URL", uri.toString())
                    putExtra("VIDEO_TITLE", item.title)
                    putExtra("VIDEO_THUMB", item.thumbnailUrl)
                }

                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(context, "Не удалось открыть видео", Toast.LENGTH_SHORT).show()
            }
        }
    }
