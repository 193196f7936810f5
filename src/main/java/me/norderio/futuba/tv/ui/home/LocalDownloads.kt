/*
 * Replaces the downloads state with a fresh list from HomeRepository on the caller's thread, so
 * readers of that state recompose.
 */
package me.norderio.futuba.tv.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import me.norderio.futuba.tv.Movie

internal fun refreshLocalDownloads(
    context: Context,
    localDownloads: MutableState<List<Movie>>
) {
    localDownloads.value = HomeRepository.loadLocalDownloads(context)
}
