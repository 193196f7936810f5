/*
 * Suspending wrapper that returns buildDownloadOptions' result for the given URL.
 */
package me.norderio.futuba.tv

internal suspend fun ExoPlayerActivity.loadDownloadOptions(url: String): List<DownloadQualityOption> {
    return buildDownloadOptions(url)
}
