/*
 * Reapplies the same white tint that ActionPillIcon sets, this time to an ImageView that already
 * exists.
 */
package me.norderio.futuba.tv.ui.search

import android.content.res.ColorStateList
import android.widget.ImageView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

private object ActionPillTint : (ImageView) -> Unit {
    override fun invoke(view: ImageView) {
        view.imageTintList = ColorStateList.valueOf(Color.White.toArgb())
    }
}
