/*
 * Reads and writes two boolean settings in one private SharedPreferences file, which each accessor
 * looks up by name, so callers need only a Context.
 */
package me.norderio.futuba.tv.ui.settings

import android.content.Context

object SettingsPrefs {
    private const val PREFS_NAME = "app_settings"
    private const val KEY_AUTOPLAY = "autoplay_enabled"
    private const val KEY_SHARE_ENABLED = "share_enabled"

    /**
     * Autoplay counts as on until a value has been stored.
     */
    fun isAutoplayEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_AUTOPLAY, true)
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background.
     */
    fun setAutoplayEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_AUTOPLAY, enabled)
            .apply()
    }

    /**
     * Sharing counts as off until a value has been stored.
     */
    fun isShareEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_SHARE_ENABLED, false)
    }

    fun setShareEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SHARE_ENABLED, enabled)
            .apply()
    }
}
