/*
 * Fills a lazy list scope with quick actions: Search and Downloads cards, then one card per
 * locally downloaded movie that starts playback. Being a function of LazyListScope, an instance
 * can be passed where a list builder block is expected; navigation goes through caller callbacks,
 * playback through the held context.
 */
package me.norderio.futuba.tv.ui.home

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import me.norderio.futuba.tv.ExoPlayerActivity
import me.norderio.futuba.tv.Movie
import me.norderio.futuba.tv.R

internal class QuickActionsRow(
    private val onOpenSearch: () -> Unit,
    private val onOpenDownloads: () -> Unit,
    private val localDownloads: MutableState<List<Movie>>,
    private val context: Context
) : (LazyListScope) -> Unit {

    /**
     * The order of the item calls sets position: the two action cards always take indices 0 and 1
     * and downloads follow, so three downloads give five items.
     */
    override operator fun invoke(lazyRow: LazyListScope) {
            lazyRow.item {
                ActionCard(
                    title = stringResource(R.string.action_search),
                    iconRes = android.R.drawable.ic_menu_search,
                    onClick = { onOpenSearch() }
                )
            }

            lazyRow.item {
                ActionCard(
                    title = stringResource(R.string.action_downloads),
                    iconRes = R.drawable.ic_download,
                    onClick = { onOpenDownloads() }
                )
            }

            // The download list is read from the state when this builder runs; an empty list
            // leaves only the two action cards.
            lazyRow.items(localDownloads.value) { movie ->
                MovieCard(
                    movie = movie,
                    onClick = {
                        val intent = Intent(
                            context,
                            ExoPlayerActivity::class.java
                        )
                        intent.putExtra("VIDEO_URL", movie.videoUrl)
                        intent.putExtra("VIDEO_TITLE", movie.title)
                        intent.putExtra(
                            "VIDEO_CHANNEL",
                            movie.studio
                        )
                        intent.putExtra(
                            "VIDEO_THUMB",
                            movie.cardImageUrl
                        )
                        context.startActivity(intent)
                    }
                )
            }
    }
}
