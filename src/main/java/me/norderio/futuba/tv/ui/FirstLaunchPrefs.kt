/*
 * Records in private shared preferences whether the welcome has been shown: markShown sets a
 * single boolean to true and isShown reads it, defaulting to false.
 */
package me.norderio.futuba.tv.ui

import android.content.Context

object FirstLaunchPrefs {
    private const val PREFS_NAME = "first_launch_prefs"
    private const val KEY_SHOWN = "welcome_shown"

    fun isShown(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_SHOWN, false)

    fun markShown(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SHOWN, true)
            .apply()
    }
}
