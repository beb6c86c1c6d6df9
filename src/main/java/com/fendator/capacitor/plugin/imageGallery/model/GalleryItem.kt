/*
 * Builds a parcelable gallery entry from one JSON image object. The url field decides the source:
 * offline URLs become a local file path with their encrypted flag, data URLs become their Base64
 * payload, and everything else stays an online URL. The type is GIF only when the URL's extension
 * equals "gif". Width and height default to 0 and the title defaults to an empty string.
 */
package com.fendator.capacitor.plugin.imageGallery.model

import android.os.Parcelable
import com.fendator.capacitor.plugin.imageGallery.model.ImageSource.Base64Data
import com.fendator.capacitor.plugin.imageGallery.model.ImageSource.LocalFile
import com.fendator.capacitor.plugin.imageGallery.model.ImageSource.OnlineUrl
import com.fendator.capacitor.plugin.kvStore.offlineResources.OfflineResourceManager
import com.fendator.capacitor.plugin.kvStore.offlineResources.ResourceUrlScraper
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class GalleryItem(
    var source: ImageSource,
    val width: Int,
    val height: Int,
    val type: GalleryItemType,
    val title: String
) : Parcelable {
    companion object {
        private const val KEY_URL = "url"
        private const val KEY_WIDTH = "width"
        private const val KEY_HEIGHT = "height"
        private const val KEY_TITLE = "title"

        private const val PREFIX_DATA_URL = "data:"
        private const val FILE_EXTENSION_GIF = "gif"

        fun build(
            imageObject: JSONObject,
            offlineResourceManager: OfflineResourceManager
        ): GalleryItem {
            val imageUrl = imageObject.optString(KEY_URL)

            val imageSource = when {
                // The offline check runs first, so an offline URL is never parsed as a data URL.
                offlineResourceManager.isOfflineUrl(imageUrl) -> LocalFile(
                    offlineResourceManager.offlineFilePath(imageUrl),
                    offlineResourceManager.isEncryptedOfflineFileUrl(imageUrl)
                )
                // Lowercasing makes the prefix check case-insensitive, so "DATA:" also matches.
                imageUrl.lowercase().startsWith(PREFIX_DATA_URL) -> {
                    // Everything after the first comma is kept, so "data:image/png;base64,AAAA"
                    // yields "AAAA". With no comma, indexOf returns -1 and the whole URL is kept.
                    val imageData = imageUrl.substring(imageUrl.indexOf(',') + 1, imageUrl.length)
                    Base64Data(imageData)
                }
                else -> OnlineUrl(imageUrl)
            }

            val imageType = if (ResourceUrlScraper.getFileExtension(imageUrl) == FILE_EXTENSION_GIF) {
                GalleryItemType.GIF_IMAGE
            } else {
                GalleryItemType.IMAGE
            }

            return GalleryItem(
                source = imageSource,
                width = imageObject.optInt(KEY_WIDTH, 0),
                height = imageObject.optInt(KEY_HEIGHT, 0),
                type = imageType,
                title = imageObject.optString(KEY_TITLE, "")
            )
        }
    }
}
