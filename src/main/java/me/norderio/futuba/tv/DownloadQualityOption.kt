/*
 * One download quality choice: label, source URL, HLS flag and duration in milliseconds.
 */
package me.norderio.futuba.tv

data class DownloadQualityOption(
    val label: String,
    val url: String,
    val isHls: Boolean,
    val durationMs: Long
)
