package me.norderio.futuba.tv

// Falls back to comparing labels when the primary comparator sees the options as equal.
internal class LabelTieBreaker(
    private val first: Comparator<DownloadQualityOption>,
) : Comparator<DownloadQualityOption> {
    override fun compare(a: DownloadQualityOption, b: DownloadQualityOption): Int {
        val primary = first.compare(a, b)
        // When the primary result is zero, options fall back to ascending label order.
        return if (primary != 0) primary else compareValues(a.label, b.label)
    }
}
