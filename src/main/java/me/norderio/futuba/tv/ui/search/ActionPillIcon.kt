/*
 * Builds a centered ImageView for a given drawable resource and tints it white. It works as a
 * factory function that takes a Context.
 */
package me.norderio.futuba.tv.ui.search

import android.content.Context
import android.content.res.ColorStateList
import android.widget.ImageView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

private class ActionPillIcon(private val iconRes: Int) : (Context) -> ImageView {
    override fun invoke(context: Context): ImageView = ImageView(context).apply {
        setImageResource(iconRes)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        // The white tint replaces the colors of every non-transparent pixel in the drawable.
        imageTintList = ColorStateList.valueOf(Color.White.toArgb())
    }
}
