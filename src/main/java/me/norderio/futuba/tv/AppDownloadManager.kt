/*
 * Each download runs on its own daemon thread, which moves one shared Task from QUEUED to RUNNING
 * and then to COMPLETED, FAILED or CANCELED. Meanwhile cancel and removeTask change that same
 * object from the caller's thread. Every read or write of a live Task's fields happens under lock,
 * and every change is followed by notifyListeners, which copies the list and posts it to the main
 * thread. A download either copies one HTTP body or resolves a playlist's segment URLs and appends
 * each segment in order to a single file. Completed tasks are appended to a JSON array that
 * getStoredDownloads reads back and deleteDownload rewrites.
 */
package me.norderio.futuba.tv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Downloads videos into files/downloads on background threads: a direct file, or an HLS media
 * playlist whose segments are joined into one file. Keeps the live task list, tells listeners of
 * each change on the main thread, and stores completed downloads in SharedPreferences.
 */
object AppDownloadManager {

    /**
     * The live instance is shared with its worker thread, which changes progress, status and
     * filePath under lock. Callers get copies from tasks, startDownload and listener snapshots.
     * progress runs from 0 to 100, or is -1 while a direct download has no known length.
     */
    data class Task(
        val id: Long,
        val title: String,
        val url: String,
        val isHls: Boolean,
        val durationMs: Long,
        var progress: Int = 0,
        var status: Status = Status.QUEUED,
        var filePath: String? = null,
        val thumbnailUrl: String? = null
    )

    enum class Status { QUEUED, RUNNING, COMPLETED, FAILED, CANCELED }

    interface Listener {
        fun onUpdated(tasks: List<Task>)
    }

    private const val PREFS_NAME = "downloads"
    private const val KEY_COMPLETED = "completed"

    private val lock = Any()
    private val live = mutableListOf<Task>()
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var lastId = 0L

    /** A snapshot of the live tasks. */
    val tasks: List<Task>
        get() = synchronized(lock) { live.map { it.copy() } }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun startDownload(
        context: Context,
        title: String,
        url: String,
        isHls: Boolean,
        durationMs: Long,
        thumbnailUrl: String?
    ): Task {
        val appContext = context.applicationContext
        val task = synchronized(lock) {
            // Ids grow across restarts because they start from the clock.
            lastId = maxOf(System.currentTimeMillis(), lastId + 1)
            // Two starts in the same millisecond at clock 1000 get ids 1000 and 1001, so ids stay
            // distinct within the process; the id also names the output file.
            Task(lastId, title, url, isHls, durationMs, thumbnailUrl = thumbnailUrl).also { live.add(it) }
        }
        // The copy is taken before the thread starts, so the caller sees QUEUED even if the worker
        // has already switched the live task to RUNNING.
        val queued = task.copy()
        notifyListeners()
        thread(isDaemon = true, name = "download-${task.id}") { run(appContext, task) }
        return queued
    }

    /**
     * A queued or running task stops before its next chunk; its partial file is deleted. A task
     * that already ended is dropped from the live list (the downloads screen deletes failed and
     * canceled rows through cancel).
     */
    fun cancel(id: Long) {
        // A canceled task stays in the list with status CANCELED, and a second cancel then removes
        // it. Canceling a task that has just completed only drops it from the list; its stored
        // entry and file remain.
        synchronized(lock) {
            val task = live.firstOrNull { it.id == id } ?: return
            if (task.status == Status.QUEUED || task.status == Status.RUNNING) task.status = Status.CANCELED
            else live.remove(task)
        }
        notifyListeners()
    }

    fun removeTask(task: Task) {
        // cancel marks a running task CANCELED so its worker stops at the next chunk; removeAll
        // then drops it, even when cancel only set the status.
        cancel(task.id)
        synchronized(lock) { live.removeAll { it.id == task.id } }
        notifyListeners()
    }

    fun deleteDownload(context: Context, task: Task) {
        task.filePath?.let { File(it).delete() }
        synchronized(lock) {
            saveStored(context, getStoredDownloads(context).filter { it.id != task.id })
        }
        removeTask(task)
    }

    fun openDownload(context: Context, task: Task) {
        val path = task.filePath ?: return
        val intent = Intent(context, ExoPlayerActivity::class.java).apply {
            putExtra("VIDEO_URL", Uri.fromFile(File(path)).toString())
            putExtra("VIDEO_TITLE", task.title)
            putExtra("VIDEO_THUMB", task.thumbnailUrl)
        }
        context.startActivity(intent)
    }

    fun getStoredDownloads(context: Context): List<Task> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val array = JSONArray(prefs.getString(KEY_COMPLETED, "[]") ?: "[]")
        return (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            Task(
                id = obj.getLong("id"),
                title = obj.getString("title"),
                url = obj.getString("url"),
                isHls = obj.getBoolean("isHls"),
                durationMs = obj.getLong("durationMs"),
                progress = 100,
                status = Status.COMPLETED,
                filePath = obj.optString("filePath").ifEmpty { null },
                thumbnailUrl = obj.optString("thumbnailUrl").ifEmpty { null }
            )
        }
    }

    private fun saveStored(context: Context, stored: List<Task>) {
        val array = JSONArray()
        stored.forEach { task ->
            array.put(JSONObject().apply {
                put("id", task.id)
                put("title", task.title)
                put("url", task.url)
                put("isHls", task.isHls)
                put("durationMs", task.durationMs)
                put("filePath", task.filePath)
                put("thumbnailUrl", task.thumbnailUrl)
            })
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_COMPLETED, array.toString()).apply()
    }

    private fun run(context: Context, task: Task) {
        val dir = File(context.filesDir, "downloads").apply { mkdirs() }
        if (!update(task) { it.status = Status.RUNNING }) return
        // Joined HLS segments are named with the segments' own extension; null: no playlist.
        val segments = if (!task.isHls) emptyList() else try { segmentUrls(task.url) } catch (e: IOException) { null }
        val ext = (if (task.isHls) segments?.firstOrNull() else task.url).orEmpty().substringBefore('?')
            .substringAfterLast('/').substringAfterLast('.', if (task.isHls) "ts" else "mp4")
        val file = File(dir, "${task.id}.$ext")
        // A failed playlist short-circuits, so no file is opened and the task ends FAILED. A
        // cancel inside copy also arrives as an IOException, so ok alone cannot tell a cancel from
        // a failure.
        val ok = segments != null && try {
            file.outputStream().use { out ->
                if (task.isHls) fetchHls(task, segments, out) else fetchDirect(task, out)
            }
            true
        } catch (e: IOException) {
            false
        }
        // The outcome is settled under lock, so a concurrent cancel lands either before it (the
        // task is discarded) or after it (the status is already final and cancel just drops the
        // row).
        val stored = synchronized(lock) {
            when {
                task.status == Status.CANCELED -> false
                ok -> {
                    task.status = Status.COMPLETED
                    task.progress = 100
                    task.filePath = file.absolutePath
                    saveStored(context, getStoredDownloads(context) + task)
                    true
                }
                else -> {
                    task.status = Status.FAILED
                    false
                }
            }
        }
        if (!stored) file.delete()
        notifyListeners()
    }

    private fun fetchDirect(task: Task, out: OutputStream) {
        val conn = open(task.url)
        try {
            val length = conn.contentLengthLong
            if (length <= 0) update(task) { it.progress = -1 }
            var done = 0L
            copy(task, conn.inputStream, out) { n ->
                done += n
                if (length > 0) {
                    // Example: 3 MiB of 12 MiB gives 25. Listeners hear only when the whole
                    // percent changes, not on every 64 KiB chunk.
                    val percent = (done * 100 / length).toInt()
                    if (percent != task.progress) update(task) { it.progress = percent }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    /** The absolute segment URLs of an HLS media playlist. */
    private fun segmentUrls(url: String): List<String> {
        val base = URL(url)
        val playlist = open(url).let { conn ->
            try { conn.inputStream.bufferedReader().readText() } finally { conn.disconnect() }
        }
        return playlist.lines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { URL(base, it).toString() }
    }

    private fun fetchHls(task: Task, segments: List<String>, out: OutputStream) {
        segments.forEachIndexed { i, segment ->
            val conn = open(segment)
            try {
                copy(task, conn.inputStream, out) {}
            } finally {
                conn.disconnect()
            }
            update(task) { it.progress = (i + 1) * 100 / segments.size }
        }
    }

    /** Opens a GET; a non-2xx status is an IOException. */
    private fun open(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        val code = conn.responseCode
        if (code !in 200..299) {
            conn.disconnect()
            throw IOException("HTTP $code for $url")
        }
        return conn
    }

    private fun copy(task: Task, input: InputStream, out: OutputStream, onChunk: (Int) -> Unit) {
        val buffer = ByteArray(64 * 1024)
        input.use {
            while (true) {
                // The check runs before every read, so a cancel takes effect within one chunk. It
                // is thrown as IOException so the callers' use blocks close the streams and run
                // deletes the file.
                if (synchronized(lock) { task.status == Status.CANCELED }) throw IOException("canceled")
                val n = it.read(buffer)
                if (n < 0) break
                out.write(buffer, 0, n)
                onChunk(n)
            }
        }
    }

    /** Applies a change unless the task was canceled meanwhile; returns whether it applied. */
    private fun update(task: Task, change: (Task) -> Unit): Boolean {
        synchronized(lock) {
            if (task.status == Status.CANCELED) return false
            change(task)
        }
        notifyListeners()
        return true
    }

    private fun notifyListeners() {
        val snapshot = tasks
        mainHandler.post { listeners.forEach { it.onUpdated(snapshot) } }
    }
}
