/*
 * Creates a new ImageView on every call, so each caller gets its own view.
 */
package me.norderio.futuba.tv.ui.home

import android.content.Context
import android.widget.ImageView
import me.norderio.futuba.tv.R

// AndroidView factory: a CENTER_CROP ImageView showing the R.drawable.movie placeholder.
internal object RemoteImageFactory : (Context) -> ImageView {
    override fun invoke(context: Context): ImageView {
        val img = ImageView(context)
        // CENTER_CROP scales the image to fill both dimensions and keeps its aspect ratio,
        // clipping what overflows.
        img.scaleType = ImageView.ScaleType.CENTER_CROP
        img.setImageResource(R.drawable.movie)
        return img
    }
}
