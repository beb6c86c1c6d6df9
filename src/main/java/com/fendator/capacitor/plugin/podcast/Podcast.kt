/*
 * Holds one podcast episode's URLs and labels and converts them for Media3 and for Android
 * bundles. The title is cleaned on construction. The media item is built with a fixed id and MIME
 * type. Parcelable support lets the object travel inside a Bundle through toBundle and fromBundle.
 */
package com.fendator.capacitor.plugin.podcast

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes

data class Podcast(
    val audioUrl: String,
    val imageUrl: String,
    var title: String,
    val subtitle: String
): Parcelable {

   init {
       // Runs on every construction, including parcel reads, so "episode.mp3" becomes "episode";
       // replace removes each occurrence anywhere in the title, not only at the end.
       title = stripOutFileTypeFromTitle()
   }

    private fun stripOutFileTypeFromTitle(): String = title
        .replace(".mp3", "")
        .replace(".wav", "")
        .replace(".m4a", "")
        .replace(".ogg", "")

    fun toBundle() = Bundle().apply {
        putParcelable(BUNDLE_KEY, this@Podcast)
    }

    fun toMediaItem(): MediaItem = MediaItem.Builder()
        .setMediaId(MEDIA_ID)
        .setUri(Uri.parse(audioUrl))
        .setMimeType(MimeTypes.AUDIO_MPEG)
        .setMediaMetadata(toMetadata())
        .build()

    private fun toMetadata() = MediaMetadata.Builder()
        .setTitle(title)
        .setSubtitle(subtitle)
        .setArtist(subtitle)
        .apply {
            // An empty imageUrl, which the plugin uses as its default, sets no artwork.
            if (imageUrl.isNotEmpty()) { setArtworkUri(Uri.parse(imageUrl)) }
        }
        .setIsPlayable(true)
        .build()

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(audioUrl)
        dest.writeString(imageUrl)
        dest.writeString(title)
        dest.writeString(subtitle)
    }

    companion object {
        internal const val BUNDLE_KEY = "podcast"
        internal const val MEDIA_ID = "podcast"

        @Suppress("DEPRECATION")
        @JvmField
        val CREATOR = object : Parcelable.Creator<Podcast> {
            override fun newArray(size: Int): Array<out Podcast?> = arrayOfNulls(size)

            override fun createFromParcel(parcel: Parcel): Podcast = Podcast(
                audioUrl = parcel.readString()!!,
                imageUrl = parcel.readString()!!,
                title = parcel.readString()!!,
                subtitle = parcel.readString()!!
            )
        }

        fun fromBundle(extras: Bundle?): Podcast? = if (extras?.containsKey(BUNDLE_KEY) == true) {
            // Android 13 and later use the typed getParcelable; older versions cast, giving null
            // if the value is not a Podcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras.getParcelable(BUNDLE_KEY, Podcast::class.java)
            } else {
                @Suppress("DEPRECATION")
                extras.getParcelable<Parcelable>(BUNDLE_KEY) as? Podcast
            }
        } else
            null
    }
}
