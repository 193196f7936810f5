/*
 * Builds, for any given context, an ImageView showing the stored drawable resource, scaled down to
 * fit its bounds without cropping.
 */
package me.norderio.futuba.tv.ui.home

import android.content.Context
import android.widget.ImageView

internal class ActionCardIcon(
    private val iconRes: Int
) : (Context) -> ImageView {
    override fun invoke(context: Context): ImageView {
        return ImageView(context).apply {
            setImageResource(iconRes)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
    }
}
