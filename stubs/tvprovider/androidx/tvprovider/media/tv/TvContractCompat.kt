// Stand-in for the androidx.tvprovider library class TvContractCompat, written from its callers:
// it hands on to the framework's TvContract.
package androidx.tvprovider.media.tv

import android.content.Context
import android.media.tv.TvContract

object TvContractCompat {

    object Channels {
        val CONTENT_URI = TvContract.Channels.CONTENT_URI
    }

    object PreviewPrograms {
        val CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI
        const val TYPE_MOVIE = TvContract.PreviewPrograms.TYPE_MOVIE
        const val COLUMN_INTERNAL_PROVIDER_ID = TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID
    }

    object WatchNextPrograms {
        val CONTENT_URI = TvContract.WatchNextPrograms.CONTENT_URI
    }

    fun buildPreviewProgramsUriForChannel(channelId: Long) = TvContract.buildPreviewProgramsUriForChannel(channelId)

    // Without a TV input service (as under Robolectric) the framework call does nothing.
    fun requestChannelBrowsable(context: Context, channelId: Long) =
        TvContract.requestChannelBrowsable(context, channelId)
}
