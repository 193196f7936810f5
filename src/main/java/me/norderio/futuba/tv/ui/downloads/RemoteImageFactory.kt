/*
 * Builds an ImageView that shows the bundled movie drawable, center-cropped to fill its bounds.
 */
package me.norderio.futuba.tv.ui.downloads

import android.content.Context
import android.widget.ImageView
import me.norderio.futuba.tv.R

internal val RemoteImageFactory: (Context) -> ImageView = { context ->
    ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setImageResource(R.drawable.movie)
    }
}
