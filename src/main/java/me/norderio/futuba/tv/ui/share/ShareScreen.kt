/*
 * Shows the state of the sharing server: whether it runs, its address, the pairing code and the
 * list of known devices, with a way to forget each device. ShareScreen keeps these values in three
 * Compose states. updateStatus fills them from FutubaShareService and FutubaSharePrefs, once on
 * first composition and then every 2000 ms while the screen stays composed. Forgetting a device
 * removes it from the prefs and refreshes at once. The private cards below give every row the same
 * look, and the focusable ones show a white 2dp border while focused.
 */
package me.norderio.futuba.tv.ui.share

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.norderio.futuba.tv.R
import me.norderio.futuba.tv.share.Device
import me.norderio.futuba.tv.share.FutubaSharePrefs
import me.norderio.futuba.tv.share.FutubaShareService

@Composable
fun ShareScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // A null address means the server counts as stopped and hides the address card. A null code
    // hides the pairing-code card.
    val serverAddress = remember { mutableStateOf<String?>(null) }
    val pairingCode = remember { mutableStateOf<String?>(null) }
    val devices = remember { mutableStateOf<List<Device>>(emptyList()) }

    // Loads the values on first composition. The polling effect below also posts its first run
    // without delay, so the values are read twice at start.
    LaunchedEffect(Unit) {
        updateStatus(context, serverAddress, pairingCode, devices)
    }

    // Poll for server state changes while screen is visible
    DisposableEffect(Unit) {
        // The runnable runs on the main looper, so the state writes in updateStatus happen on the
        // main thread, as Compose state expects.
        val handler = Handler(Looper.getMainLooper())
        val runnable = object : Runnable {
            override fun run() {
                updateStatus(context, serverAddress, pairingCode, devices)
                // Each run schedules the next one 2000 ms after it finishes, so refreshes keep
                // going with no separate timer.
                handler.postDelayed(this, 2000)
            }
        }
        handler.post(runnable)
        // Removing the pending callback ends the loop. Without this, the runnable would keep
        // rescheduling itself and keep holding the context after the screen is gone.
        onDispose { handler.removeCallbacks(runnable) }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 32.dp, top = 24.dp, end = 32.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        item {
            Text(
                text = stringResource(R.string.share_title),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineMedium,
            )
        }

        item {
            StatusCard(
                label = stringResource(R.string.share_status),
                value = if (serverAddress.value != null) {
                    stringResource(R.string.share_server_running)
                } else {
                    stringResource(R.string.share_server_stopped)
                },
            )
        }

        if (serverAddress.value != null) {
            item {
                StatusCard(
                    label = stringResource(R.string.share_address),
                    value = serverAddress.value ?: "",
                )
            }
        }

        if (pairingCode.value != null) {
            item {
                StatusCard(
                    label = stringResource(R.string.share_code),
                    value = pairingCode.value ?: "",
                    highlight = true,
                )
            }
        }

        item {
            Text(
                text = stringResource(R.string.share_devices),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleLarge,
            )
        }

        // An empty list shows the no-devices text.
        if (devices.value.isEmpty()) {
            item {
                Text(
                    text = stringResource(R.string.share_no_devices),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            // Keying rows by deviceId keeps each row's identity and focus across the 2-second
            // refreshes, so deviceIds must be unique within the list. After removing a device,
            // onForget refreshes right away instead of waiting up to 2000 ms for the next poll.
            items(devices.value, key = { it.deviceId }) { device ->
                DeviceCard(
                    device = device,
                    onForget = {
                        FutubaSharePrefs.removeDevice(context, device.deviceId)
                        updateStatus(context, serverAddress, pairingCode, devices)
                    },
                )
            }
        }

        item {
            Spacer(Modifier.height(12.dp))
            ActionHint(stringResource(R.string.action_back), onBack)
        }
    }
}

/**
 * Reads all three values in one pass. mutableStateOf compares values for equality by default, so
 * an unchanged result does not trigger recomposition.
 */
private fun updateStatus(
    context: Context,
    serverAddress: MutableState<String?>,
    pairingCode: MutableState<String?>,
    devices: MutableState<List<Device>>,
) {
    serverAddress.value = FutubaShareService.getServerAddress(context)
    pairingCode.value = FutubaShareService.getPairingCode(context)
    devices.value = FutubaSharePrefs.getDevices(context)
}

@Composable
private fun StatusCard(label: String, value: String, highlight: Boolean = false) {
    // The transparent 1dp border gives status cards the same outline as the focusable cards when
    // those are not focused.
    Card(
        modifier = Modifier.fillMaxWidth(),
        border = BorderStroke(1.dp, Color.Transparent),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = value,
                color = if (highlight) Color(0xFF4FC3F7)
                else MaterialTheme.colorScheme.onBackground,
                style = if (highlight) MaterialTheme.typography.headlineMedium
                else MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

@Composable
private fun DeviceCard(device: Device, onForget: () -> Unit) {
    var isFocused by remember { mutableStateOf(false) }

    // onFocusChanged comes before focusable, so it sees the focus state of that focusable. Focus
    // widens the border from 1dp to 2dp and turns it white.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { isFocused = it.isFocused }
            .focusable(),
        border = BorderStroke(
            if (isFocused) 2.dp else 1.dp,
            if (isFocused) Color.White
            else Color.Transparent,
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = device.deviceName.ifEmpty { stringResource(R.string.share_device_unknown) },
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = device.deviceId.take(8),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The forget button is its own focusable card nested inside the focusable device card,
            // so focus can rest on the row or on the button.
            ActionHint(stringResource(R.string.share_device_forget), onForget)
        }
    }
}

@Composable
private fun ActionHint(label: String, onClick: () -> Unit) {
    var isFocused by remember { mutableStateOf(false) }
    // The Card overload that takes onClick is clickable. The focus flag drives the same border
    // change as in DeviceCard.
    Card(
        onClick = onClick,
        modifier = Modifier
            .onFocusChanged { isFocused = it.isFocused }
            .focusable(),
        border = BorderStroke(
            if (isFocused) 2.dp else 1.dp,
            if (isFocused) Color.White else Color.Transparent,
        ),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
