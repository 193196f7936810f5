/*
 * Builds the TV home feed as one LazyColumn and keeps its state in remembered MutableStates: the
 * loaded sections, how many of them are shown, the hero position and the local downloads. Sections
 * load once on an IO thread. Local downloads reload on every resume. A snapshotFlow over the
 * list's last visible index feeds showMoreSections, which can raise the shown count. The hero and
 * the banner row read from the full section list rather than the paged slice, so paging never
 * changes them, and the read/set helpers at the end wrap plain .value access to these states.
 */
package me.norderio.futuba.tv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.norderio.futuba.tv.Movie

/**
 * Number of sections rendered before any paging; it is also passed to showMoreSections as the page
 * size.
 */
private const val SECTIONS_PAGE_SIZE = 4
/**
 * Upper bound on hero movies: a first section with 3 movies gives a 3-movie hero, and an empty or
 * missing first section hides the hero item altogether.
 */
private const val HERO_COUNT = 5

/**
 * The home feed (route "home"): the hero over the first section's first movies, the "for you"
 * banners from the second section, the "my" row, then the sections, paged in as the list nears
 * its end.
 */
@Composable
fun HomeScreen(onOpenDownloads: () -> Unit, onOpenSearch: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val listState = rememberLazyListState()
    // Empty until the load below finishes; it is read during composition through readSections, so
    // the feed recomposes when the result lands.
    val sections = remember { mutableStateOf<List<SectionUi>>(emptyList()) }
    // Count of leading sections the list renders, starting at one page; showMoreSections receives
    // this state and is the only shown code that can change it.
    val visibleSections = remember { mutableStateOf(SECTIONS_PAGE_SIZE) }
    // Position within heroItems, kept across recompositions; HeroItem gets the state itself so its
    // arrows can move it.
    val heroIndex = remember { mutableStateOf(0) }
    // Filled by refreshLocalDownloads on each resume and shown in the "my" row.
    val localDownloads = remember { mutableStateOf<List<Movie>>(emptyList()) }

    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // A failed load leaves the feed empty; the "my" row works without it.
        sections.value = try {
            // Keeps the network or disk work off the main thread; the result is assigned back on
            // the effect's own dispatcher.
            withContext(Dispatchers.IO) { loadHomeSections() }
        } catch (e: Exception) {
            emptyList()
        }
    }
    // Adding the observer to a resumed owner delivers ON_RESUME at once, so this also does the
    // first load.
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME matters; context and the state are captured, so the refresh writes
        // straight into localDownloads.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshLocalDownloads(context, localDownloads)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // DisposableEffect calls this disposable when lifecycleOwner changes or the screen leaves
        // composition, and then adds a new observer for a new owner.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    val all = readSections(sections)
    // With 10 sections loaded and a count of 4, sections 0 to 3 render; take does not throw when
    // the count exceeds the size.
    val displayed = all.take(readVisibleSections(visibleSections))
    // With no first section this gives an empty list, which makes the LazyColumn skip the hero
    // item.
    val heroItems = all.firstOrNull()?.items.orEmpty().take(HERO_COUNT)
    // The banner row gets the whole second section, even when it has more than HERO_COUNT movies;
    // a feed with fewer than two sections gives it an empty list.
    val heroRowItems = all.getOrNull(1)?.items.orEmpty()

    // Restarted for each new page, so the page just shown is checked against the current position.
    LaunchedEffect(listState, displayed) {
        // snapshotFlow re-reads the index as the list scrolls and emits only when it changes; each
        // value goes with the current page to showMoreSections.
        snapshotFlow { LastVisibleItemIndex(listState)() }.collect { index ->
            showMoreSections(index, displayed, SECTIONS_PAGE_SIZE, sections, visibleSections)
        }
    }

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 32.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        // With no hero movies the banner row becomes the first list item.
        if (heroItems.isNotEmpty()) item { HeroItem(heroItems, heroIndex)(this) }
        // The banner and "my" items are added even for an empty feed, so the "my" row stays
        // reachable when loading fails.
        item { HeroRowSection(heroRowItems, context)(this) }
        item { MyMoviesItem(onOpenSearch, onOpenDownloads, localDownloads, context)(this) }
        // The count, keys and content types are all built from the same displayed list, so the
        // index passed to each section item matches its key.
        items(
            count = displayed.size,
            key = SectionKeyLookup(SectionIdKey, displayed),
            contentType = SectionContentType(displayed),
            itemContent = { index -> SectionItemContent(displayed, context)(this, index) },
        )
    }
}

/**
 * The hero: the current movie's image, title and description, with previous / watch / next.
 * An index outside heroItems shows nothing.
 */
@Composable
internal fun HeroSection(heroItems: List<Movie>, heroIndex: Int, onPrevious: () -> Unit, onNext: () -> Unit) {
    val movie = heroItems.getOrNull(heroIndex) ?: return
    val context = LocalContext.current
    // A fixed 360 dp banner; the clip trims the image and the gradient to the rounded shape.
    Box(modifier = Modifier.fillMaxWidth().height(360.dp).clip(RoundedCornerShape(22.dp))) {
        RemoteImage(url = movie.backgroundImageUrl, modifier = Modifier.fillMaxSize())
        // A left-to-right gradient from nearly opaque black to transparent darkens the side where
        // the text sits.
        Box(
            modifier = Modifier.fillMaxSize()
                .background(Brush.horizontalGradient(listOf(Color(0xE6000000), Color.Transparent)))
        )
        // The text column takes 60% of the width at the left, over the dark end of the gradient.
        Column(modifier = Modifier.align(Alignment.CenterStart).fillMaxWidth(0.6f).padding(32.dp)) {
            // A null title or description is shown as empty text, so that Text stays in the
            // layout.
            Text(
                text = movie.title ?: "",
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
                maxLines = 2,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = movie.description ?: "",
                color = Color(0xFFB6B6B6),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 3,
            )
            Spacer(modifier = Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The arrows only call back; HeroSection never changes the index itself, so any
                // wrap-around is up to the caller.
                HeroArrow(text = "‹", onClick = onPrevious)
                Button(
                    onClick = HeroPlayAction(context, movie),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE6E6E6)),
                    content = `ComposableSingletons$HomeScreenKt`.watchLabel,
                )
                HeroArrow(text = "›", onClick = onNext)
            }
        }
    }
}

// Its content captures text: a capture-free lambda here would clash with ComposableSingletons.kt.
@Composable
private fun HeroArrow(text: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0x33FFFFFF)),
    ) {
        Text(text = text, color = Color.White, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Reading .value inside these helpers during composition still subscribes the caller, just as a
 * direct read would.
 */
internal fun readHeroIndex(heroIndex: MutableState<Int>): Int = heroIndex.value

internal fun setHeroIndex(heroIndex: MutableState<Int>, value: Int) {
    heroIndex.value = value
}

internal fun readSections(sections: MutableState<List<SectionUi>>): List<SectionUi> = sections.value

internal fun readVisibleSections(visibleSections: MutableState<Int>): Int = visibleSections.value

internal fun setVisibleSections(visibleSections: MutableState<Int>, value: Int) {
    visibleSections.value = value
}
