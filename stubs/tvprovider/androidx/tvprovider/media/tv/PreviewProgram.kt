// Stand-in for the androidx.tvprovider library class PreviewProgram, written from its callers.
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.media.tv.TvContract

class PreviewProgram private constructor(values: ContentValues) : BaseProgram(values) {

    class Builder : BaseProgram.Builder<Builder>() {
        fun setChannelId(channelId: Long) = apply {
            values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId)
        }

        fun build() = PreviewProgram(values)
    }
}
