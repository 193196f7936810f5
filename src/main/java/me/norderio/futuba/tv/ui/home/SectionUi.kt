package me.norderio.futuba.tv.ui.home

import me.norderio.futuba.tv.Movie

// One home screen section: id, title and its movies.
data class SectionUi(val id: Long, val title: String, val items: List<Movie>)
