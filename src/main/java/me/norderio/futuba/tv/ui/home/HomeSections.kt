package me.norderio.futuba.tv.ui.home

/**
 * Must be called from a coroutine; any exception from loadSections propagates to the caller.
 */
private suspend fun loadHomeSections(): List<SectionUi> =
    HomeRepository.loadSections()
