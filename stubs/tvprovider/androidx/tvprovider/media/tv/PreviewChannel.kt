// Stand-in for the androidx.tvprovider library class PreviewChannel, written from its callers.
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.content.Intent
import android.media.tv.TvContract

class PreviewChannel private constructor(private val values: ContentValues) {

    fun toContentValues() = ContentValues(values)

    class Builder {
        private val values = ContentValues().apply {
            put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW)
        }

        fun setDisplayName(name: String) = apply {
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, name)
        }

        fun setAppLinkIntent(intent: Intent) = apply {
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME))
        }

        fun build() = PreviewChannel(values)
    }
}
