/*
 * Acts as the share switch's change callback: it updates the shared state, saves the choice, and
 * starts or stops the share service.
 */
package me.norderio.futuba.tv.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import me.norderio.futuba.tv.share.FutubaShareService

internal class ShareSwitchListener(
    private val shareEnabledState: MutableState<Boolean>,
    private val context: Context,
) : (Boolean) -> Unit
{
    override fun invoke(enabled: Boolean) {
        shareEnabledState.value = enabled
        SettingsPrefs.setShareEnabled(context, enabled)
        // The service call follows the saved flag.
        if (enabled) {
            FutubaShareService.start(context)
        } else {
            FutubaShareService.stop(context)
        }
    }
}
