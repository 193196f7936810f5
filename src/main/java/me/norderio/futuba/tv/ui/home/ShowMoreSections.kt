package me.norderio.futuba.tv.ui.home

import androidx.compose.runtime.MutableState

// Reveals another page of sections once the last visible item nears the end of the displayed ones.
internal fun showMoreSections(
    index: Int,
    displayedSections: List<SectionUi>,
    pageSize: Int,
    sections: MutableState<List<SectionUi>>,
    visibleSections: MutableState<Int>
) {
    // Triggers within two items of the end while hidden sections remain; with 10 displayed, index
    // 8 qualifies.
    if (
        index >= displayedSections.size - 2 &&
        displayedSections.size < readSections(sections).size
    ) {
        // Capped at the total; for example, 20 + 10 with 25 sections gives 25.
        setVisibleSections(
            visibleSections,
            (readVisibleSections(visibleSections) + pageSize)
                .coerceAtMost(readSections(sections).size)
        )
    }
}
