/*
 * Wires a grid item's search bar to shared search state: typing updates the query, submitting
 * records non-blank queries and then searches, the voice button checks the microphone permission
 * first, and clearing empties the query, suggestions and results. All state lives in MutableState
 * holders passed in by the caller, so this composable only writes to them.
 */
package me.norderio.futuba.tv.ui.search

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import me.norderio.futuba.tv.Movie

@Composable
internal fun LazyGridItemScope.SearchBarItem(
    queryFocusRequester: FocusRequester,
    query: MutableState<String>,
    suggestions: MutableState<List<String>>,
    results: MutableState<List<Movie>>,
    historyPrefs: SearchHistoryStore,
    history: MutableState<List<String>>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    context: Context,
    voiceResultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
                    // Only the query text and the focus requester are passed down; everything else
                    // is handled in these callbacks.
                    SearchBar(
                        query = query.value,
                        focusRequester = queryFocusRequester,
                        onQueryChange = { value ->
                            query.value = value
                            if (value.isBlank()) {
                                // A blank query drops old suggestions and results, but typing text
                                // alone starts no search.
                                suggestions.value = emptyList()
                                results.value = emptyList()
                            }
                        },
                        onSearch = {
                            if (query.value.isNotBlank()) {
                                // Blank queries are kept out of history, yet performSearch below
                                // still runs with them.
                                history.value = historyPrefs.addQuery(query.value)
                            }
                            performSearch(scope, { loading.value = it }, { results.value = it }, query.value)
                        },
                        onVoice = {
                            val granted = ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.RECORD_AUDIO,
                            ) == PackageManager.PERMISSION_GRANTED
                            if (granted) {
                                // Permission is already granted, so voice input starts right away
                                // with voiceResultLauncher.
                                startVoiceInput(context, voiceResultLauncher)
                            } else {
                                // Otherwise ask for RECORD_AUDIO; what happens after the answer is
                                // up to the launcher's callback.
                                micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        },
                        onClear = {
                            query.value = ""
                            suggestions.value = emptyList()
                            results.value = emptyList()
                        },
                    )
}
