// Stand-in for the androidx.tvprovider library class BaseProgram (the program columns that
// PreviewProgram and WatchNextProgram share), written from its callers.
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.content.Intent
import android.media.tv.TvContract
import android.net.Uri

abstract class BaseProgram internal constructor(private val values: ContentValues) {

    fun toContentValues() = ContentValues(values)

    @Suppress("UNCHECKED_CAST")
    abstract class Builder<T : Builder<T>> {
        internal val values = ContentValues()

        // A null value leaves the column unset in this stub, whereas the library's setters store a
        // null, so here the column is absent from toContentValues().
        private fun put(column: String, value: String?): T {
            if (value != null) values.put(column, value)
            return this as T
        }

        fun setType(type: Int): T {
            values.put(TvContract.PreviewPrograms.COLUMN_TYPE, type)
            return this as T
        }

        fun setTitle(title: String) = put(TvContract.PreviewPrograms.COLUMN_TITLE, title)

        fun setDescription(description: String) =
            put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description)

        fun setPosterArtUri(uri: Uri?) = put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, uri?.toString())

        fun setThumbnailUri(uri: Uri?) = put(TvContract.PreviewPrograms.COLUMN_THUMBNAIL_URI, uri?.toString())

        fun setInternalProviderId(id: String) = put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id)

        fun setIntent(intent: Intent) =
            put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME))
    }
}
