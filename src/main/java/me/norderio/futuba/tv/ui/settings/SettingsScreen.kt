/*
 * Renders the settings list: a title, an autoplay toggle, a share toggle, an optional card leading
 * to the share screen, and a back button. Each toggle's starting value is read from SettingsPrefs
 * into remembered Compose state. Switching a toggle updates that state and writes the new value
 * back to SettingsPrefs. The share toggle hands its changes to ShareSwitchListener, and the card
 * appears only while the share state is true, so flipping the switch adds or removes the card on
 * recomposition. Leaving the screen happens only through the onBack and onOpenShare callbacks.
 */
package me.norderio.futuba.tv.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.norderio.futuba.tv.R

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenShare: () -> Unit = {},
) {
    val context = LocalContext.current
    // Read only on first composition, because remember has no keys; a pref changed elsewhere is
    // not shown until the screen leaves and re-enters composition.
    val autoplayState = remember { mutableStateOf(SettingsPrefs.isAutoplayEnabled(context)) }
    val shareEnabledState = remember { mutableStateOf(SettingsPrefs.isShareEnabled(context)) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 32.dp, top = 24.dp, end = 32.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // The title's content is a prebuilt composable lambda from
        // ComposableSingletonsSettingsScreen rather than an inline block.
        item(content = ComposableSingletonsSettingsScreen.settingsTitle)
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.settings_autoplay),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Setting the state first makes the switch redraw at once; the pref write then
                // keeps the value for the next time the screen is opened.
                Switch(
                    checked = autoplayState.value,
                    onCheckedChange = { enabled ->
                        autoplayState.value = enabled
                        SettingsPrefs.setAutoplayEnabled(context, enabled)
                    },
                )
            }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = stringResource(R.string.settings_share), style = MaterialTheme.typography.bodyLarge)
                // The listener holds the same state object, so its write drives the conditional
                // card below.
                Switch(
                    checked = shareEnabledState.value,
                    onCheckedChange = ShareSwitchListener(shareEnabledState, context),
                )
            }
        }
        // Reading the state here makes the list rebuild when sharing is toggled; while it is
        // false, no card item exists.
        if (shareEnabledState.value) {
            item {
                ActionHint(
                    label = stringResource(id = R.string.settings_share_open),
                    onClick = onOpenShare,
                )
            }
        }
        item {
            Button(onClick = onBack) { Text(text = stringResource(id = R.string.action_back)) }
        }
    }
}

/**
 * The whole Card is clickable, so on TV the focusable element is the card itself and not the text
 * inside it.
 */
@Composable
private fun ActionHint(label: String, onClick: () -> Unit) {
    Card(onClick = onClick) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}
