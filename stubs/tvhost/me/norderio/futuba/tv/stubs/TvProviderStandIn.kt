package me.norderio.futuba.tv.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri
import android.provider.BaseColumns

/**
 * Stand-in for the system TV provider (authority `android.media.tv`): keeps the rows of each table
 * (the path's first segment: channel, preview_program, watch_next_program) in memory.
 */
class TvProviderStandIn : ContentProvider() {

    private val tables = mutableMapOf<String, MutableMap<Long, ContentValues>>()

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val rows = tables.getOrPut(uri.pathSegments[0]) { linkedMapOf() }
        val id = rows.size + 1L
        rows[id] = ContentValues(values ?: ContentValues())
        return ContentUris.withAppendedId(uri, id)
    }

    /**
     * All rows of the table (of one channel with a "channel" parameter), or the one row when the
     * uri ends with an id; the projection's columns, or every inserted column.
     */
    @Synchronized
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val rows = tables[uri.pathSegments[0]].orEmpty()
            .filterKeys { uri.pathSegments.size < 2 || it == ContentUris.parseId(uri) }
            .filterValues { values ->
                uri.getQueryParameter("channel")?.let { it == values.getAsString(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) } ?: true
            }
        val columns = projection?.filter { it != BaseColumns._ID } ?: rows.values.flatMap { it.keySet() }.distinct()
        return MatrixCursor((listOf(BaseColumns._ID) + columns).toTypedArray()).apply {
            rows.forEach { (id, values) -> addRow(listOf(id) + columns.map { values.get(it) }) }
        }
    }

    /** Sets the given columns of the row the uri ends with. */
    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = tables[uri.pathSegments[0]]?.get(ContentUris.parseId(uri)) ?: return 0
        row.putAll(values ?: ContentValues())
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}
