/*
 * Copies a local file into the shared Downloads collection through MediaStore. It first inserts an
 * entry with the file's name, MIME type and relative path, then streams the bytes into it. It
 * returns false on devices below API 29, or when the resolver gives no Uri or no output stream.
 */
package com.fendator.capacitor.util.android.mediaStore

import android.content.ContentResolver
import android.content.ContentValues
import android.provider.MediaStore

import com.fendator.capacitor.plugin.imageGallery.download.fromMap
import com.fendator.capacitor.util.system.SystemCallUtils

import java.io.File

class FileSaver(
    private val contentResolver: ContentResolver,
) {
    /**
     * Save file to downloads and return bool indicating success.
     */
    fun saveFileToDownloads(
        file: File,
        mimeType: String,
    ): Boolean {
        // MediaStore.Downloads exists only from API 29, so older devices get false and nothing is
        // written.
        if (!SystemCallUtils.isMinSdk29()) return false
        val downloadsMediaStoreContentValues =
            ContentValues().fromMap(
                mapOf(
                    MediaStore.Downloads.DISPLAY_NAME to file.name,
                    MediaStore.Downloads.MIME_TYPE to mimeType,
                    MediaStore.Downloads.RELATIVE_PATH to SystemCallUtils.downloadsDirectory,
                ),
            )

        // A null Uri means insert created no entry, so nothing has been written yet.
        val destinationDownloadsUri =
            contentResolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                downloadsMediaStoreContentValues,
            ) ?: return false

        val openOutputStream = contentResolver.openOutputStream(destinationDownloadsUri) ?: return false
        // Both streams are closed by use even if copyTo throws, and the exception still reaches
        // the caller.
        openOutputStream.use { outputStream ->
            file.inputStream().use { inputStream -> inputStream.copyTo(outputStream) }
        }
        return true
    }
}
