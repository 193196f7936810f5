/*
 * Builds focusable ImageCardViews with one fixed image size and fills each by the item's class. A
 * Movie gets its title, studio and a Glide-loaded image with a bundled placeholder. DownloadCard
 * and SuggestionCard get a drawable resource set directly. Unbinding clears the images so a
 * recycled card does not show the previous item's picture.
 */
package me.norderio.futuba.tv

import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide

/**
 * Leanback card for a Movie (title, studio, image), the downloads card and a search suggestion.
 */
class CardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT)
        }
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val cardView = viewHolder.view as ImageCardView
        // Items of any other class leave the card as it was last bound.
        when (item) {
            is Movie -> {
                cardView.titleText = item.title
                cardView.contentText = item.studio
                Glide.with(cardView.context)
                    .load(item.cardImageUrl)
                    .placeholder(R.drawable.movie)
                    .centerCrop()
                    .into(cardView.mainImageView)
            }
            is DownloadCard -> {
                cardView.titleText = item.title
                cardView.contentText = item.description
                cardView.mainImage = ContextCompat.getDrawable(cardView.context, item.iconRes)
            }
            is SuggestionCard -> {
                cardView.titleText = item.text
                // Cleared because the view may be recycled from a card that had content text.
                cardView.contentText = null
                cardView.mainImage = ContextCompat.getDrawable(cardView.context, android.R.drawable.ic_menu_search)
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        cardView.badgeImage = null
        cardView.mainImage = null
    }

    companion object {
        private const val CARD_WIDTH = 313
        private const val CARD_HEIGHT = 176
    }
}
