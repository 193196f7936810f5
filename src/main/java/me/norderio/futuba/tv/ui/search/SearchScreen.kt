/*
 * Builds a TV search screen as one lazy grid: a header, a search bar, then sections for loading,
 * history, suggestions and result cards, each chosen from the current state. The query,
 * suggestions, results, loading flag and history are state held in SearchScreen. Child composables
 * receive that state as values and report changes back through callbacks. Typing refetches
 * suggestions. A search press, a chip or a voice result hands the query to performSearch, which
 * runs searchMovies off the main thread and writes results and the loading flag back through
 * setters. Voice input checks the microphone permission, asks for it if needed, then starts a
 * speech recognition activity whose first match becomes the query.
 */
package me.norderio.futuba.tv.ui.search

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import me.norderio.futuba.tv.Movie
import me.norderio.futuba.tv.R
import me.norderio.futuba.tv.RutubeCard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

@Composable
fun SearchScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the store is created once per composition of this screen, not on every
    // recomposition.
    val historyStore = remember { SearchHistoryStore(context) }

    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var suggestions by remember { mutableStateOf<List<String>>(emptyList()) }
    var results by remember { mutableStateOf<List<Movie>>(emptyList()) }
    // Read once when the screen first composes; afterwards history is replaced only by the list
    // that addQuery returns, so the chips follow whatever the store reports.
    var history by remember { mutableStateOf(historyStore.loadHistory()) }

    val focusRequester = remember { FocusRequester() }
    // A cancelled or failed recognition returns a result code other than RESULT_OK and is ignored,
    // leaving the query and results as they were.
    val voiceLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // Only the first candidate is used, trimmed; a missing extra or an empty list collapses to
        // an empty string through orEmpty.
        val recognized = res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.trim().orEmpty()
        // An empty recognition changes nothing, so a silent attempt does not wipe the current
        // query.
        if (recognized.isNotEmpty()) {
            query = recognized
            history = historyStore.addQuery(recognized)
            performSearch(scope = scope, setLoading = { loading = it }, setResults = { results = it }, query = recognized)
        }
    }
    // Callback for the RECORD_AUDIO request made by onVoice; a grant goes straight on to
    // recognition, so the user does not have to press the voice button twice.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startVoiceInput(context, voiceLauncher)
        } else {
            Toast.makeText(context, context.getString(R.string.search_no_voice), Toast.LENGTH_SHORT).show()
        }
    }

    val gridState = rememberLazyGridState()
    // Runs once per entry into the screen, so the remote starts in the text field. The field lives
    // in a lazy item, attached only once the grid has measured, so wait for its first layout.
    LaunchedEffect(Unit) {
        snapshotFlow { gridState.layoutInfo.totalItemsCount }.first { it > 0 }
        focusRequester.requestFocus()
    }

    // LaunchedEffect restarts on every query change and cancels the previous block, so only
    // suggestions for the latest text are assigned.
    LaunchedEffect(query) {
        // Below two characters the list is cleared without a network call; for example "a" clears
        // it, while "ab" fetches and keeps at most 10 entries.
        if (query.length < 2) suggestions = emptyList()
        else suggestions = withContext(Dispatchers.IO) { searchSuggestions(query) }.take(10)
    }

    // Adaptive columns fit as many 220 dp cells as the width allows; the header, bar, titles and
    // chips span the full line, and only result cards take single cells.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(220.dp),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(32.dp, 24.dp, 32.dp, 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            SearchHeader(onBack = onBack)
        }

        item(span = { GridItemSpan(maxLineSpan) }) {
            // This item holds the field that focusRequester targets, which is why the startup
            // effect waits for the grid to have items.
            SearchBar(
                query = query,
                focusRequester = focusRequester,
                onQueryChange = { query = it },
                onSearch = {
                    if (query.isNotBlank()) history = historyStore.addQuery(query.trim())
                    performSearch(scope, { loading = it }, { results = it }, query)
                },
                onVoice = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        // Permission is already held, so recognition starts without a prompt.
                        startVoiceInput(context, voiceLauncher)
                    } else {
                        // The answer arrives in permissionLauncher, which starts recognition or
                        // shows the no-voice toast.
                        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                },
                onClear = {
                    query = ""
                    suggestions = emptyList()
                    results = emptyList()
                },
            )
        }

        // Shown while a performSearch job is in flight; it is cleared only when a search finishes.
        if (loading) {
            item(span = { GridItemSpan(maxLineSpan) }) { LoadingRow() }
        }

        // The hint appears only when nothing else fills the screen: no loading, a blank query and
        // no saved history.
        if (!loading && query.isBlank() && history.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { SectionTitle(stringResource(R.string.search_empty_hint)) }
        }

        // History stays visible whatever the query is, above suggestions and results.
        if (history.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { SectionTitle(stringResource(R.string.search_history)) }
            item(span = { GridItemSpan(maxLineSpan) }) {
                ChipFlow(history) {
                    query = it
                    // A history chip is passed to addQuery again and searched, while the
                    // suggestion chips below run a search without touching history.
                    history = historyStore.addQuery(it)
                    performSearch(scope, { loading = it }, { results = it }, it)
                }
            }
        }

        if (suggestions.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { SectionTitle(stringResource(R.string.search_suggestions)) }
            item(span = { GridItemSpan(maxLineSpan) }) {
                ChipFlow(suggestions) {
                    query = it
                    performSearch(scope, { loading = it }, { results = it }, it)
                }
            }
        }

        // The no-results title depends only on a non-blank query and an empty list, so it also
        // shows after typing and before any search has run.
        if (!loading && query.isNotBlank() && results.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { SectionTitle(stringResource(R.string.search_no_results)) }
        }

        if (results.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { SectionTitle(stringResource(R.string.search_results)) }
            // Items are keyed by movie id, which mapToMovie derives from the card id's hash code,
            // so equal ids share a key.
            items(results, key = { it.id }) { movie ->
                ResultCard(movie = movie, onClick = ExoPlayerLauncher(context, movie))
            }
        }
    }
}

/**
 * Builds a free-form speech recognition intent and launches it through the activity result
 * launcher passed in by SearchScreen.
 */
internal fun startVoiceInput(context: Context, launcher: ActivityResultLauncher<Intent>) {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // The language is set to the Russian BCP 47 tag, so the recognizer expects Russian speech
        // whatever the device locale is.
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
        putExtra(RecognizerIntent.EXTRA_PROMPT, context.getString(R.string.search_voice))
    }
    // With no activity able to handle speech recognition, a toast is shown instead, with the same
    // text as a denied permission.
    if (intent.resolveActivity(context.packageManager) != null) launcher.launch(intent)
    else Toast.makeText(context, context.getString(R.string.search_no_voice), Toast.LENGTH_SHORT).show()
}

// The search still running, if any: a newer search cancels it, so an older answer never lands.
private var searchJob: Job? = null

/**
 * Trims the query, shows loading, cancels any earlier search and runs searchMovies on the IO
 * dispatcher, then hands the list back through the setters.
 */
internal fun performSearch(
    scope: CoroutineScope,
    setLoading: (Boolean) -> Unit,
    setResults: (List<Movie>) -> Unit,
    query: String,
) {
    val q = query.trim()
    // A blank query returns before the loading flag is touched, so pressing search on an empty
    // field does nothing.
    if (q.isBlank()) return
    // The flag is set before the old job is cancelled; a cancelled job never reaches its own
    // setLoading(false), so only the newest job clears it.
    setLoading(true)
    searchJob?.cancel()
    // searchJob is a single top-level variable, so a search from any caller cancels the one before
    // it, whichever scope launched it.
    searchJob = scope.launch {
        // withContext checks for cancellation when it returns, so a job cancelled during the IO
        // call throws and never reaches setResults.
        val res = withContext(Dispatchers.IO) { searchMovies(q) }
        setResults(res)
        setLoading(false)
    }
}

/**
 * Shows the title on the left and a back pill on the right, pushed apart by SpaceBetween.
 */
@Composable
internal fun SearchHeader(onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Text(
                text = stringResource(R.string.search_title),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        ActionPill(
            text = stringResource(R.string.action_back),
            iconRes = android.R.drawable.ic_media_previous,
            onClick = onBack,
        )
    }
}

/**
 * Lays out the text field, whose outline follows focus, beside search, voice and clear pills, with
 * a hint line underneath.
 */
@Composable
internal fun SearchBar(
    query: String,
    focusRequester: FocusRequester,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onVoice: () -> Unit,
    onClear: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // The outline animates between 0 dp and 2 dp, so it is invisible until focus arrives rather
    // than appearing abruptly.
    val borderWidth by animateDpAsState(targetValue = if (focused) 2.dp else 0.dp, label = "searchOutline")
    val borderColor = if (focused) Color(0xFFE6E6E6) else Color.Transparent
    val surface = Color(0xFF161616)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Focus changes observed on this card, which wraps the text field, drive the outline;
            // weight(1f) gives the field all width left after the pills.
            Card(
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { focused = it.isFocused },
                shape = MaterialTheme.shapes.large,
                border = BorderStroke(borderWidth, borderColor),
            ) {
                // The field's own borders are made transparent, so only the card's animated
                // outline marks focus.
                OutlinedTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 56.dp)
                        .focusRequester(focusRequester)
                        .onPreviewKeyEvent { e ->
                            if (e.nativeKeyEvent.action != android.view.KeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                            // Only key-down events are considered, and other actions return false,
                            // so key-up events and all other keys keep their normal handling.
                            when (e.nativeKeyEvent.keyCode) {
                                // On a remote the centre button and Enter both submit; returning
                                // true consumes the event before the text field or focus system
                                // sees it.
                                android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                                android.view.KeyEvent.KEYCODE_ENTER -> {
                                    onSearch(); true
                                }
                                else -> false
                            }
                        },
                    placeholder = { Text(stringResource(R.string.search_hint_text)) },
                    leadingIcon = {
                        AndroidView(
                            factory = { ctx -> ImageView(ctx).apply { setImageResource(android.R.drawable.ic_menu_search) } },
                            modifier = Modifier.size(18.dp),
                        )
                    },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = surface,
                        unfocusedContainerColor = surface,
                        cursorColor = Color.White,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                    ),
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ActionPill(
                    text = stringResource(R.string.action_search),
                    iconRes = android.R.drawable.ic_menu_search,
                    onClick = onSearch,
                )
                ActionPill(
                    text = stringResource(R.string.search_voice_short),
                    iconRes = android.R.drawable.ic_btn_speak_now,
                    onClick = onVoice,
                )
                ActionPill(
                    text = stringResource(R.string.action_clear),
                    iconRes = android.R.drawable.ic_menu_close_clear_cancel,
                    onClick = onClear,
                )
            }
        }

        // The hint text also serves as the field's placeholder; this line stays visible while
        // typing, when the placeholder is hidden.
        Text(
            text = stringResource(R.string.search_hint_text),
            color = Color(0xFF9E9E9E),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text = text, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun LoadingRow() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
        Text(text = stringResource(R.string.search_loading), color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * FlowRow wraps the chips onto new lines when they exceed the width, with 12 dp gaps both ways.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ChipFlow(items: List<String>, onClick: (String) -> Unit) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each chip passes its own string to onClick, so the caller learns which entry was picked.
        items.forEach { item ->
            Chip(text = item) { onClick(item) }
        }
    }
}

/**
 * A focusable card with a single-line label that scales up and gains a white border while focused.
 */
@Composable
private fun Chip(text: String, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val borderWidth by animateDpAsState(targetValue = if (focused) 2.dp else 1.dp, label = "chipBorder")
    // graphicsLayer scaling only changes drawing, not layout, so a focused chip grows by 5 percent
    // over its neighbours without moving them.
    val scale by animateFloatAsState(targetValue = if (focused) 1.05f else 1.0f, label = "chipScale")
    // Unfocused, the border is 1 dp but transparent; focused, it becomes a 2 dp white line.
    Card(
        onClick = onClick,
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .focusable(),
        border = BorderStroke(borderWidth, if (focused) Color.White else Color.Transparent),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
        )
    }
}

/**
 * A focusable button card with an optional system icon and a label; it grows by 6 percent and
 * shows a 2 dp outline when focused.
 */
@Composable
private fun ActionPill(text: String, iconRes: Int? = null, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val borderWidth by animateDpAsState(targetValue = if (focused) 2.dp else 0.dp, label = "pillBorder")
    val scale by animateFloatAsState(targetValue = if (focused) 1.06f else 1.0f, label = "pillScale")
    Card(
        onClick = onClick,
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .focusable(),
        border = BorderStroke(borderWidth, Color(0xFFE6E6E6)),
    ) {
        Row(
            modifier = Modifier.defaultMinSize(minHeight = 56.dp).padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A null iconRes leaves a text-only pill; the factory runs once per view, so the icon
            // is set only when the view is created.
            iconRes?.let {
                AndroidView(
                    factory = { ctx -> ImageView(ctx).apply { setImageResource(it) } },
                    modifier = Modifier.size(18.dp),
                )
            }
            Text(text = text, color = Color.White, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * A focusable poster card showing the movie image above up to two lines of title.
 */
@Composable
internal fun ResultCard(movie: Movie, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val borderWidth by animateDpAsState(targetValue = if (focused) 2.dp else 0.dp, label = "resultBorder")
    val scale by animateFloatAsState(targetValue = if (focused) 1.06f else 1.0f, label = "resultScale")
    Card(
        onClick = onClick,
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .focusable(),
        border = BorderStroke(borderWidth, Color.White),
    ) {
        Column(
            modifier = Modifier.background(Color(0xFF151515)).padding(10.dp),
        ) {
            // The image area is fixed at 132 dp high, so cards in a row line up whatever the
            // source image size is.
            RemoteImage(url = movie.cardImageUrl, modifier = Modifier.fillMaxWidth().height(132.dp))
            Spacer(modifier = Modifier.height(10.dp))
            // A null title renders as an empty string, so the card keeps its layout.
            Text(text = movie.title ?: "", color = Color.White, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
        }
    }
}

/**
 * Wraps an ImageView so Glide can load the picture; update reruns on recomposition and reloads the
 * image for the current url.
 */
@Composable
private fun RemoteImage(url: String?, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { ctx -> ImageView(ctx) },
        modifier = modifier,
        update = { view ->
            if (!url.isNullOrEmpty()) {
                // Glide.with(view) ties the request to the view, and centerCrop fills the fixed
                // box by cropping instead of letterboxing.
                Glide.with(view).load(url).centerCrop().into(view)
            } else {
                // A null or empty url shows the bundled movie drawable instead of leaving the view
                // blank.
                view.setImageResource(R.drawable.movie)
            }
        },
    )
}

/**
 * Copies a RutubeCard into a Movie; the thumbnail serves as both card and background image, and
 * the id is the card id's hash code.
 */
internal fun mapToMovie(card: RutubeCard): Movie =
    Movie(
        id = card.id.hashCode(),
        title = card.title,
        description = card.description,
        cardImageUrl = card.thumbnailUrl,
        backgroundImageUrl = card.thumbnailUrl,
        videoUrl = card.videoUrl,
        previewUrl = card.previewUrl,
        studio = card.studio,
        duration = card.duration,
    )
