/*
 * Hosts VideoDetailsFragment in the details_fragment container of activity_details and exposes two
 * string constants for other code to use.
 */
package me.norderio.futuba.tv

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

class DetailsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
        // On recreation the fragment manager restores the existing fragment, so it is added only
        // on a fresh start; commitNow applies the replace synchronously.
        if (savedInstanceState == null) {
            val fragment = VideoDetailsFragment()
            supportFragmentManager.beginTransaction().replace(R.id.details_fragment, fragment).commitNow()
        }
    }

    companion object {
        internal const val SHARED_ELEMENT_NAME = "hero"
        internal const val MOVIE = "Movie"
    }
}
