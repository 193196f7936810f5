/*
 * Turns a D-pad center or Enter key press into a search call. It reports the key as handled only
 * in that case.
 */
package me.norderio.futuba.tv.ui.search

import androidx.compose.ui.input.key.KeyEvent

private class SearchBarKeyHandler(private val onSearch: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeKeyEvent = keyEvent.nativeKeyEvent
        // D-pad center or Enter pressed down starts the search
        return if (nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN &&
            (nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_ENTER)
        ) {
            // Only ACTION_DOWN triggers the search, so the matching key-up does not start a second
            // one.
            onSearch()
            true
        } else {
            // Returning false lets key-up events and all other keys pass on to other handlers.
            false
        }
    }
}
