/*
 * Suspending pass-through that loads the home screen's sections from HomeRepository, so it must be
 * called from a coroutine.
 */
package me.norderio.futuba.tv.ui.home

internal suspend fun loadHomeSections(): List<SectionUi> =
    HomeRepository.loadSections()
