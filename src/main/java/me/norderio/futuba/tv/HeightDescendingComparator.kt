package me.norderio.futuba.tv

// Orders quality options from the highest parsed height to the lowest.
internal class HeightDescendingComparator(
    private val activity: ExoPlayerActivity,
) : Comparator<DownloadQualityOption> {
    /**
     * b is passed before a, so larger heights sort first.
     */
    override fun compare(a: DownloadQualityOption, b: DownloadQualityOption): Int =
        compareValues(activity.parseHeight(b.label), activity.parseHeight(a.label))
}
