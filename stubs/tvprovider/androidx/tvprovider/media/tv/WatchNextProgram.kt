// Stand-in for the androidx.tvprovider library class WatchNextProgram, written from its callers.
package androidx.tvprovider.media.tv

import android.content.ContentValues

class WatchNextProgram private constructor(values: ContentValues) : BaseProgram(values) {

    class Builder : BaseProgram.Builder<Builder>() {
        fun build() = WatchNextProgram(values)
    }
}
