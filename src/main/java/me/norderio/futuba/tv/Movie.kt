/*
 * Carries one video's details between screens through a hand-written Parcelable. writeToParcel
 * writes the fields in a fixed order and CREATOR reads them back in that same order, so adding or
 * reordering a field means changing both.
 */
package me.norderio.futuba.tv

import android.os.Parcel
import android.os.Parcelable

/**
 * A video shown by the home, search and Leanback screens. DetailsActivity receives it as the
 * "Movie" extra.
 */
data class Movie(
    val id: Int = 0,
    var title: String? = null,
    var description: String? = null,
    var backgroundImageUrl: String? = null,
    var cardImageUrl: String? = null,
    var videoUrl: String? = null,
    var studio: String? = null,
    var previewUrl: String? = null,
    var duration: Int? = null,
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(backgroundImageUrl)
        dest.writeString(cardImageUrl)
        dest.writeString(videoUrl)
        dest.writeString(studio)
        dest.writeString(previewUrl)
        // writeValue rather than writeInt, so a null duration survives; readValue gives it back as
        // a boxed Int or null.
        dest.writeValue(duration)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Movie> {
        override fun createFromParcel(source: Parcel): Movie = Movie(
            id = source.readInt(),
            title = source.readString(),
            description = source.readString(),
            backgroundImageUrl = source.readString(),
            cardImageUrl = source.readString(),
            videoUrl = source.readString(),
            studio = source.readString(),
            previewUrl = source.readString(),
            duration = source.readValue(Int::class.java.classLoader) as Int?,
        )

        override fun newArray(size: Int): Array<Movie?> = arrayOfNulls(size)
    }
}
