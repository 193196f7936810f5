/*
 * Creates an ImageView that shows the bundled movie drawable as its starting image.
 */
package me.norderio.futuba.tv.ui.search

import android.content.Context
import android.widget.ImageView
import me.norderio.futuba.tv.R

private object RemoteImageFactory : (Context) -> ImageView {
    override fun invoke(context: Context): ImageView = ImageView(context).apply {
        // Center crop fills the whole view and trims the overflow instead of leaving empty bars.
        scaleType = ImageView.ScaleType.CENTER_CROP
        setImageResource(R.drawable.movie)
    }
}
