/*
 * Puts a DownloadsFragment into the content view, on first creation only.
 */
package me.norderio.futuba.tv

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * Leanback screen that hosts DownloadsFragment.
 */
class DownloadsActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the existing fragment, so adding another
        // would duplicate it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, DownloadsFragment())
                .commit()
        }
    }
}
