package me.norderio.futuba.tv

import androidx.fragment.app.FragmentActivity

/**
 * Hosts the Leanback browse screen (MainFragment) through layout activity_main.
 */
class BrowseActivity : FragmentActivity(R.layout.activity_main)
