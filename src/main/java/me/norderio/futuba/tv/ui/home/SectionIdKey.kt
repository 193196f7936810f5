/*
 * Key function for sections: ignores the index and returns the section's id.
 */
package me.norderio.futuba.tv.ui.home

internal object SectionIdKey : (Int, SectionUi) -> Any {
    override fun invoke(index: Int, section: SectionUi): Any = section.id
}
