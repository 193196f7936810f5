/*
 * Immutable data for a downloads entry card; defaults give id -2 and the download icon.
 */
package me.norderio.futuba.tv

data class DownloadCard(
    val id: Long = -2L,
    val title: String = "Загрузки",
    val description: String = "Менеджер загрузок",
    val iconRes: Int = R.drawable.ic_download
)
