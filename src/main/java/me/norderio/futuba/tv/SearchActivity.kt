/*
 * Puts a FutubaSearchFragment into the content view on first creation; after recreation the
 * restored fragment is kept instead.
 */
package me.norderio.futuba.tv

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * Hosts the Leanback search screen.
 */
class SearchActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, FutubaSearchFragment()).commit()
        }
    }
}
