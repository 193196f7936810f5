/*
 * Compose building blocks for the home rows. Movie, banner and action cards all wrap HomeCard,
 * which scales up and draws a white border while focused, and differ only in width and in what
 * sits above the title. Images are classic ImageViews hosted by AndroidView, and Glide fills them
 * in the update block, so a changed URL reloads on recomposition.
 */
package me.norderio.futuba.tv.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import me.norderio.futuba.tv.Movie
import me.norderio.futuba.tv.R

// The small pieces of the home screen's rows: section title, movie, banner and action cards.

@Composable
internal fun SectionTitle(text: String) {
    Text(text = text, color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun MovieCard(movie: Movie, onClick: () -> Unit) {
    // 240 dp wide with a 136 dp image, against 420 by 200 dp for BannerCard.
    HomeCard(onClick = onClick, width = 240.dp) {
        RemoteImage(url = movie.cardImageUrl, modifier = Modifier.fillMaxWidth().height(136.dp))
        CardTitle(movie.title)
    }
}

@Composable
internal fun BannerCard(movie: Movie, onClick: () -> Unit) {
    HomeCard(onClick = onClick, width = 420.dp) {
        RemoteImage(url = movie.cardImageUrl, modifier = Modifier.fillMaxWidth().height(200.dp))
        CardTitle(movie.title)
    }
}

@Composable
internal fun ActionCard(title: String, iconRes: Int, onClick: () -> Unit) {
    HomeCard(onClick = onClick, width = 240.dp) {
        // Same size as a movie card's image, but inset by 36 dp so the icon sits small in the
        // middle.
        AndroidView(factory = ActionCardIcon(iconRes), modifier = Modifier.fillMaxWidth().height(136.dp).padding(36.dp))
        CardTitle(title)
    }
}

/**
 * An image view that Glide fills from url; a null or empty url keeps the bundled movie drawable.
 */
@Composable
internal fun RemoteImage(url: String?, modifier: Modifier) {
    AndroidView(
        factory = RemoteImageFactory,
        modifier = modifier,
        update = { view ->
            if (!url.isNullOrEmpty()) Glide.with(view).load(url).centerCrop().into(view)
            else view.setImageResource(R.drawable.movie)
        },
    )
}

@Composable
private fun CardTitle(title: String?) {
    Text(
        text = title ?: "",
        modifier = Modifier.padding(10.dp),
        color = Color.White,
        style = MaterialTheme.typography.bodyMedium,
        maxLines = 2,
    )
}

// A focusable card that grows and gets a white border while focused.
@Composable
private fun HomeCard(onClick: () -> Unit, width: Dp, content: @Composable ColumnScope.() -> Unit) {
    // Focus is tracked per card and drives both the scale animation and the border width.
    var focused by remember { mutableStateOf(false) }
    // Animates between 1.0 and 1.06, so a focused 240 dp card draws about 254 dp wide while its
    // layout size stays the same.
    val scale by animateFloatAsState(targetValue = if (focused) 1.06f else 1.0f, label = "cardScale")
    Card(
        onClick = onClick,
        modifier = Modifier
            .width(width)
            .onFocusChanged { focused = it.isFocused }
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            },
        border = BorderStroke(if (focused) 2.dp else 0.dp, Color.White),
    ) {
        Column(modifier = Modifier.background(Color(0xFF151515)), content = content)
    }
}
