/*
 * Publishes movies from the first home section to the Android TV home screen, as a preview channel
 * and as Watch Next rows, running on the IO dispatcher. syncOnLaunch loads the sections, takes up
 * to maxItems movies, gets a channel id from getOrCreateChannel, then publishes preview programs
 * and Watch Next programs. The channel id is kept in shared preferences, so later launches reuse
 * the same channel. Each publisher reads the existing rows once, keyed by internal provider id,
 * and passes that map to insertOrUpdate.
 */
package me.norderio.futuba.tv.tv

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.BaseColumns
import android.util.Log

import androidx.tvprovider.media.tv.PreviewChannel
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import androidx.tvprovider.media.tv.WatchNextProgram

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.norderio.futuba.tv.ExoPlayerActivity
import me.norderio.futuba.tv.MainActivity
import me.norderio.futuba.tv.Movie
import me.norderio.futuba.tv.ui.home.HomeRepository

object TvHomeSync {

    private const val TAG = "TvHomeSync"

    private const val PREFS = "tv_home_sync"
    private const val KEY_CHANNEL_ID = "channel_id"

    private const val CHANNEL_NAME = "Futuba TV"
    /**
     * Prepended to movie.id to form each program's internal provider id, which is the key that
     * existingRows and insertOrUpdate match on; an id of 42 becomes futuba_42.
     */
    private const val INTERNAL_PREFIX = "futuba_"

    /**
     * An Exception thrown anywhere in the sync is logged and not rethrown, so a failed sync never
     * reaches the caller.
     */
    suspend fun syncOnLaunch(context: Context, maxItems: Int) =
        withContext(Dispatchers.IO) {
            try {
                val sections = HomeRepository.loadSections()
                // A missing first section, null items or a maxItems of 0 each give an empty list,
                // which ends the sync before any channel is created.
                val movies = sections.firstOrNull()?.items?.take(maxItems).orEmpty()

                if (movies.isEmpty()) {
                    Log.w(TAG, "No movies to publish")
                    return@withContext
                }

                val channelId = getOrCreateChannel(context)
                // getOrCreateChannel gives -1 when the insert returned no usable row id, and
                // nothing is published then.
                if (channelId <= 0L) {
                    Log.e(TAG, "Channel id not available")
                    return@withContext
                }

                publishPreviewPrograms(context, channelId, movies)
                publishWatchNext(context, movies)

                Log.d(TAG, "Published ${movies.size} programs")
            } catch (e: Exception) {
                Log.e(TAG, "Sync failed: ${e.message}")
            }
        }

    private fun getOrCreateChannel(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // Reuse the channel created on an earlier launch
        val existing = prefs.getLong(KEY_CHANNEL_ID, -1L)
        if (existing > 0L) return existing

        val channel = PreviewChannel.Builder()
            .setDisplayName(CHANNEL_NAME)
            .setAppLinkIntent(Intent(context, MainActivity::class.java))
            .build()

        val uri = context.contentResolver.insert(
            TvContractCompat.Channels.CONTENT_URI,
            channel.toContentValues(),
        )

        // A null uri from insert becomes -1, so the id is stored and made browsable only for a
        // real row.
        val channelId = uri?.let { ContentUris.parseId(it) } ?: -1L
        if (channelId > 0L) {
            // This runs only when the channel is first created, not on the launches that reuse the
            // stored id.
            TvContractCompat.requestChannelBrowsable(context, channelId)
            prefs.edit().putLong(KEY_CHANNEL_ID, channelId).apply()
        }

        return channelId
    }

    private fun publishPreviewPrograms(
        context: Context,
        channelId: Long,
        movies: List<Movie>,
    ) {
        val resolver = context.contentResolver

        // A movie whose row an earlier launch added to this channel (matched by internal provider
        // id) has that row updated; only new movies are inserted.
        val existing = existingRows(resolver, TvContractCompat.buildPreviewProgramsUriForChannel(channelId))
        movies.forEach { movie ->
            val intent = Intent(context, ExoPlayerActivity::class.java).apply {
                putExtra("VIDEO_URL", movie.videoUrl)
                putExtra("VIDEO_TITLE", movie.title)
                putExtra("VIDEO_CHANNEL", movie.studio)
                putExtra("VIDEO_THUMB", movie.cardImageUrl)
            }

            // A null or blank title falls back to the fixed label and a null description to an
            // empty string. A blank image url gives no poster or thumbnail.
            val program = PreviewProgram.Builder()
                .setChannelId(channelId)
                .setType(TvContractCompat.PreviewPrograms.TYPE_MOVIE)
                .setTitle(movie.title?.takeIf { it.isNotBlank() } ?: "Видео")
                .setDescription(movie.description ?: "")
                .setPosterArtUri(uriOrNull(movie.cardImageUrl))
                .setThumbnailUri(uriOrNull(movie.cardImageUrl))
                .setInternalProviderId(INTERNAL_PREFIX + movie.id)
                .setIntent(intent)
                .build()

            // When updating, the row id is appended to this general PreviewPrograms uri, not to
            // the channel-scoped uri that was queried.
            insertOrUpdate(
                resolver,
                TvContractCompat.PreviewPrograms.CONTENT_URI,
                existing,
                program.toContentValues(),
            )
        }
    }

    private fun publishWatchNext(context: Context, movies: List<Movie>) {
        val resolver = context.contentResolver

        // Watch Next is capped at 5 whatever maxItems is. For example, maxItems 10 gives 10
        // preview rows and 5 Watch Next rows. As with the preview rows, a movie already there is
        // updated rather than added again.
        val existing = existingRows(resolver, TvContractCompat.WatchNextPrograms.CONTENT_URI)
        movies.take(5).forEach { movie ->
            val intent = Intent(context, ExoPlayerActivity::class.java).apply {
                putExtra("VIDEO_URL", movie.videoUrl)
                putExtra("VIDEO_TITLE", movie.title)
                putExtra("VIDEO_CHANNEL", movie.studio)
                putExtra("VIDEO_THUMB", movie.cardImageUrl)
            }

            // Unlike the preview program, this sets no channel id.
            val program = WatchNextProgram.Builder()
                .setType(TvContractCompat.PreviewPrograms.TYPE_MOVIE)
                .setTitle(movie.title?.takeIf { it.isNotBlank() } ?: "Видео")
                .setDescription(movie.description ?: "")
                .setPosterArtUri(uriOrNull(movie.cardImageUrl))
                .setThumbnailUri(uriOrNull(movie.cardImageUrl))
                .setInternalProviderId(INTERNAL_PREFIX + movie.id)
                .setIntent(intent)
                .build()

            insertOrUpdate(
                resolver,
                TvContractCompat.WatchNextPrograms.CONTENT_URI,
                existing,
                program.toContentValues(),
            )
        }
    }

    /**
     * Updates the row of [uri]'s table that [existing] names for the program's internal provider
     * id, or inserts the program when there is none.
     */
    private fun insertOrUpdate(resolver: ContentResolver, uri: Uri, existing: Map<String, Long>, values: ContentValues) {
        // The key is read back from the builder's ContentValues, so it is the same prefixed id
        // that existingRows collected. A program without that column finds no row and is inserted.
        val rowId = existing[values.getAsString(TvContractCompat.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID)]
        // The update and insert results are ignored, so a failed write is not reported.
        if (rowId != null) resolver.update(ContentUris.withAppendedId(uri, rowId), values, null, null)
        else resolver.insert(uri, values)
    }

    /**
     * The row ids of the programs at [uri], by internal provider id.
     */
    private fun existingRows(resolver: ContentResolver, uri: Uri): Map<String, Long> {
        val columns = arrayOf(BaseColumns._ID, TvContractCompat.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID)
        // A null cursor gives an empty map, and every program is then inserted.
        return resolver.query(uri, columns, null, null, null)?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(columns[0])
            val providerIdColumn = cursor.getColumnIndexOrThrow(columns[1])
            // The sequence ends when moveToNext returns false. Rows with a null provider id are
            // skipped, and for a duplicate id toMap keeps the last row read.
            generateSequence { if (cursor.moveToNext()) cursor else null }
                .mapNotNull { row -> row.getString(providerIdColumn)?.let { it to row.getLong(idColumn) } }
                .toMap()
        }.orEmpty()
    }

    private fun uriOrNull(url: String?): Uri? {
        // Null or blank urls give null, so the builders get no image uri instead of an empty one.
        return if (url.isNullOrBlank()) null else Uri.parse(url)
    }
}
