/*
 * Shows the downloads screen. It merges the download manager's live tasks with stored downloads,
 * splits them by status into active, completed and failed rows of cards, and shows their total
 * size on disk. A listener registered in a DisposableEffect keeps the shared task state current
 * while the screen is composed, and it is removed on dispose; the refresh hint re-reads the list
 * by hand. What a card's click and pills do depends on its status: completed downloads are opened
 * or deleted, and every other card routes to cancel by id.
 */
package me.norderio.futuba.tv.ui.downloads

import android.content.Context
import android.widget.ImageView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import me.norderio.futuba.tv.AppDownloadManager
import me.norderio.futuba.tv.R
import java.io.File

@Composable
fun DownloadsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Holds the merged list, which is replaced as a whole on every update so that recomposition
    // runs. It stays empty until the effect below first runs.
    val tasks = remember { mutableStateOf(listOf<AppDownloadManager.Task>()) }

    // Keyed on Unit, so the listener is registered once for as long as the screen stays composed.
    // The snapshot is read after subscribing, so no change can fall between the read and the
    // subscription.
    DisposableEffect(Unit) {
        val listener = object : AppDownloadManager.Listener {
            override fun onUpdated(updated: List<AppDownloadManager.Task>) {
                tasks.value = mergeWithStored(context, updated)
            }
        }
        AppDownloadManager.addListener(listener)
        tasks.value = mergeWithStored(context, AppDownloadManager.tasks)
        onDispose { AppDownloadManager.removeListener(listener) }
    }

    // The when in statusText has no else branch, so these five statuses are all of them, and each
    // one lands in exactly one list; CANCELED is grouped with FAILED.
    val active = tasks.value.filter { it.status == AppDownloadManager.Status.QUEUED || it.status == AppDownloadManager.Status.RUNNING }
    val completed = tasks.value.filter { it.status == AppDownloadManager.Status.COMPLETED }
    val failed = tasks.value.filter { it.status == AppDownloadManager.Status.FAILED || it.status == AppDownloadManager.Status.CANCELED }
    // Recomputed only when a new list is assigned, but each recompute walks the disk on the
    // composing thread. Tasks with no file count as zero bytes.
    val totalSizeBytes = remember(tasks.value) {
        tasks.value.sumOf { calculateSizeBytes(it.filePath) }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 32.dp, top = 24.dp, end = 32.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        item {
            Column {
                Text(
                    stringResource(R.string.downloads_title),
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onBackground,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    formatBytes(totalSizeBytes),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(12.dp))
                // A manual re-read, for changes the listener has not reported.
                ActionHint(stringResource(R.string.downloads_refresh)) {
                    tasks.value = mergeWithStored(context, AppDownloadManager.tasks)
                }
            }
        }

        if (active.isNotEmpty()) {
            // Each section adds its header item and its row only when its list is non-empty.
            item(content = `ComposableSingletons$DownloadsScreenKt`.activeTitle)
            item {
                DownloadRow(
                    active,
                    onOpen = {},
                    onDelete = { AppDownloadManager.cancel(it.id) },
                )
            }
        }

        if (completed.isNotEmpty()) {
            item(content = `ComposableSingletons$DownloadsScreenKt`.completedTitle)
            item {
                DownloadRow(
                    completed,
                    onOpen = { AppDownloadManager.openDownload(context, it) },
                    onDelete = { AppDownloadManager.deleteDownload(context, it) },
                )
            }
        }

        if (failed.isNotEmpty()) {
            item(content = `ComposableSingletons$DownloadsScreenKt`.failedTitle)
            item {
                DownloadRow(
                    failed,
                    onOpen = {},
                    onDelete = { AppDownloadManager.cancel(it.id) },
                )
            }
        }

        // The empty message appears only when all three sections are hidden.
        if (active.isEmpty() && completed.isEmpty() && failed.isEmpty()) {
            item(content = `ComposableSingletons$DownloadsScreenKt`.emptyText)
        }

        item {
            ActionHint(stringResource(R.string.action_back)) { onBack() }
        }
    }
}

@Composable
internal fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
    Spacer(Modifier.height(8.dp))
}

@Composable
internal fun DownloadRow(
    tasks: List<AppDownloadManager.Task>,
    onOpen: (AppDownloadManager.Task) -> Unit,
    onDelete: (AppDownloadManager.Task) -> Unit,
) {
    // Builds one card per task and binds each callback to that card's own task, so callers receive
    // the Task itself.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        items(tasks.size) { idx ->
            val task = tasks[idx]
            DownloadCard(
                task = task,
                onOpen = { onOpen(task) },
                onDelete = { onDelete(task) },
            )
        }
    }
}

@Composable
private fun DownloadCard(task: AppDownloadManager.Task, onOpen: () -> Unit, onDelete: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // A click on a completed card opens it; on any other status it calls onDelete, which cancels
    // in both sections that use it.
    Card(
        onClick = { if (task.status == AppDownloadManager.Status.COMPLETED) onOpen() else onDelete() },
        modifier = Modifier
            .width(320.dp)
            .onFocusChanged { focused = it.isFocused }
            .focusable(),
        border = BorderStroke(
            if (focused) 2.dp else 1.dp,
            if (focused) Color.White else Color.Transparent,
        ),
    ) {
        Column {
            RemoteImage(task.thumbnailUrl, Modifier.fillMaxWidth().height(180.dp))
            Column(modifier = Modifier.padding(14.dp)) {
                Text(task.title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
                Spacer(Modifier.height(6.dp))
                Text(
                    statusText(task),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    formatBytes(calculateSizeBytes(task.filePath)),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFFB6B6B6),
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Completed cards get both Open and Delete; all others get only Delete.
                    if (task.status == AppDownloadManager.Status.COMPLETED) {
                        ActionPill(stringResource(R.string.downloads_open)) { onOpen() }
                        ActionPill(stringResource(R.string.downloads_delete)) { onDelete() }
                    } else {
                        ActionPill(stringResource(R.string.downloads_delete)) { onDelete() }
                    }
                }
            }
        }
    }
}

@Composable
internal fun ActionHint(label: String, onClick: () -> Unit) {
    // Uses the same focus-border pattern as DownloadCard, with larger padding, for screen-level
    // actions.
    var focused by remember { mutableStateOf(false) }
    Card(
        onClick = onClick,
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .focusable(),
        border = BorderStroke(
            if (focused) 2.dp else 1.dp,
            if (focused) Color.White else Color.Transparent,
        ),
    ) {
        Text(label, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun ActionPill(label: String, onClick: () -> Unit) {
    // The smaller version of ActionHint, used for per-card actions.
    var focused by remember { mutableStateOf(false) }
    Card(
        onClick = onClick,
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .focusable(),
        border = BorderStroke(
            if (focused) 2.dp else 1.dp,
            if (focused) Color.White else Color.Transparent,
        ),
    ) {
        Text(label, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun statusText(task: AppDownloadManager.Task): String = when (task.status) {
    AppDownloadManager.Status.QUEUED -> stringResource(R.string.status_queued)
    // A negative progress means the percentage is unknown, so an ellipsis is shown instead. For
    // example, 42 renders as the downloading label followed by "42%".
    AppDownloadManager.Status.RUNNING -> if (task.progress >= 0) "${stringResource(R.string.status_downloading)} ${task.progress}%" else "${stringResource(R.string.status_downloading)}..."
    AppDownloadManager.Status.COMPLETED -> stringResource(R.string.status_completed)
    AppDownloadManager.Status.FAILED -> stringResource(R.string.status_failed)
    AppDownloadManager.Status.CANCELED -> stringResource(R.string.status_canceled)
}

// Adds stored downloads whose files are not already covered by the live tasks.
private fun mergeWithStored(context: Context, tasks: List<AppDownloadManager.Task>): List<AppDownloadManager.Task> {
    val stored = AppDownloadManager.getStoredDownloads(context)
    // Live tasks with a null path add nothing to this set. Because the set never holds null, any
    // stored task with a null path is always appended.
    val seen = tasks.mapNotNull { it.filePath }.toSet()
    val all = tasks.toMutableList()
    stored.forEach { task ->
        if (task.filePath !in seen) {
            all.add(task)
        }
    }
    return all
}

private fun calculateSizeBytes(path: String?): Long {
    // A null or blank path counts as zero, so tasks without files do not break the sums.
    if (path.isNullOrBlank()) return 0L
    val file = File(path)
    if (file.isDirectory) {
        // For a directory, adds up the lengths of every regular file beneath it, at any depth.
        return file.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
    }
    // A path that does not exist yields 0 instead of an error.
    return if (file.exists()) file.length() else 0L
}

private fun formatBytes(bytes: Long): String {
    // Zero and negative totals both show as "0 B".
    if (bytes <= 0L) return "0 B"
    val kb = 1024.0
    val mb = kb * 1024.0
    val gb = mb * 1024.0
    // Uses 1024-based units, picking the largest unit the value reaches. For example, 1,572,864
    // gives "1.5 MB", and 3,000,000,000 divided by 1,073,741,824 is about 2.794, which gives "2.79
    // GB". The format uses the default locale, so the decimal separator can be a comma.
    return when {
        bytes >= gb -> "%.2f GB".format(bytes / gb)
        bytes >= mb -> "%.1f MB".format(bytes / mb)
        // The KB branch keeps no decimals, so 1,536 bytes (1.5 KB) is rounded to a whole number.
        bytes >= kb -> "%.0f KB".format(bytes / kb)
        else -> "$bytes B"
    }
}

@Composable
private fun RemoteImage(url: String?, modifier: Modifier = Modifier) {
    // factory creates the ImageView once, with center crop. update runs again whenever url
    // changes, loading through Glide tied to the view, or setting the movie drawable when the url
    // is null or blank.
    AndroidView(
        factory = {
            ImageView(it).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
        },
        modifier = modifier,
        update = { view ->
            if (!url.isNullOrBlank()) {
                Glide.with(view).load(url).centerCrop().into(view)
            } else {
                view.setImageResource(R.drawable.movie)
            }
        }
    )
}
