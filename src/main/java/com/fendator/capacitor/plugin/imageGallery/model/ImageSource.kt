/*
 * Models an image's origin as three parcelable variants and converts each into image request data.
 * An online URL becomes its string and an unencrypted local path becomes a File. An encrypted path
 * becomes offlineResourceManager's decrypted content, and Base64 data becomes decoded bytes.
 */
package com.fendator.capacitor.plugin.imageGallery.model

import android.os.Parcelable
import com.fendator.capacitor.plugin.kvStore.offlineResources.OfflineResourceManager
import com.fendator.capacitor.util.system.file.AndroidFileCreator
import com.fendator.capacitor.util.system.file.FileCreator
import java.util.Base64
import kotlinx.parcelize.Parcelize

sealed interface ImageSource : Parcelable {
    @Parcelize
    data class OnlineUrl(val url: String) : ImageSource

    @Parcelize
    data class LocalFile(val path: String, val isEncrypted: Boolean) : ImageSource

    @Parcelize
    data class Base64Data(val data: String) : ImageSource

    fun toImageRequestData(
        offlineResourceManager: OfflineResourceManager,
        fileCreator: FileCreator = AndroidFileCreator()
    ): Any? {
        return when (this) {
            is OnlineUrl -> url
            is LocalFile -> {
                if (isEncrypted) {
                    offlineResourceManager.localDecryptedFileContentFromOfflineUrl(path)
                } else {
                    fileCreator.getNewFile(path)
                }
            }
            is Base64Data -> Base64.getDecoder().decode(data)
        }
    }
}
