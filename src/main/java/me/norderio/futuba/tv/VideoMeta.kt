package me.norderio.futuba.tv

/**
 * Title, description and channel of the playing video, shown on the recommendations info card.
 */
data class VideoMeta(val title: String, val description: String, val channel: String)
