/*
 * Binds a Movie's title, studio and description into the title, subtitle and body of a leanback
 * details description.
 */
package me.norderio.futuba.tv

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter

class DetailsDescriptionPresenter : AbstractDetailsDescriptionPresenter() {
    override fun onBindDescription(viewHolder: ViewHolder, item: Any) {
        // Any item that is not a Movie throws ClassCastException here.
        val movie = item as Movie
        viewHolder.title.setText(movie.title)
        viewHolder.subtitle.setText(movie.studio)
        viewHolder.body.setText(movie.description)
    }
}
