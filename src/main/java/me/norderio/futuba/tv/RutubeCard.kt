package me.norderio.futuba.tv

/**
 * One video entry of a feed section or a search answer, as parsed from the service's JSON.
 */
data class RutubeCard(
    val id: String,
    val title: String,
    val description: String,
    val thumbnailUrl: String,
    val videoUrl: String,
    val previewUrl: String?,
    val duration: Int?,
    val studio: String?,
)
