/*
 * Prepares the file name, the MediaStore column values and the JPEG encoding for saving one image
 * to the gallery. All of these values share a single timestamp taken when the object is
 * constructed.
 */
package com.fendator.capacitor.plugin.imageGallery.download

import android.graphics.Bitmap
import android.provider.MediaStore
import com.fendator.capacitor.util.system.SystemCallUtils
import com.fendator.capacitor.util.system.TimeHelper
import java.io.File
import java.io.OutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * ImageSavePresenter
 *
 * Class which is responsible for preparing save operation to Android gallery.
 */
class ImageSavePresenter(
    timestampFormat: DateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()),
) {
    /**
     * Read only once, so each image needs a new instance to get its own name and date.
     */
    private val timestampMillisNow = TimeHelper.now
    private val timestamp = timestampFormat.format(timestampMillisNow)

    val fileName = "IMG_$timestamp.jpg"

    /**
     * DATE_TAKEN stays in milliseconds while DATE_ADDED is stored in seconds, so 12_345 ms becomes
     * 12.
     */
    fun getContentValuesMap() = mapOf(
        MediaStore.Images.ImageColumns.MIME_TYPE to "image/jpeg",
        MediaStore.Images.ImageColumns.DATE_TAKEN to timestampMillisNow,
        MediaStore.Images.ImageColumns.DATE_ADDED to timestampMillisNow / 1_000,
        MediaStore.Images.ImageColumns.RELATIVE_PATH to SystemCallUtils.getPicturesDirectory(),
        MediaStore.Images.ImageColumns.IS_PENDING to 1,
        MediaStore.Images.ImageColumns.DISPLAY_NAME to fileName,
    )

    fun getContentValuesCompat(file: File) = mapOf(
        MediaStore.Images.ImageColumns.DATA to file.absolutePath,
    )

    fun saveImageToStream(bitmap: Bitmap, outputStream: OutputStream?) {
        // A null stream writes nothing; exceptions from compressing or closing are printed and not
        // rethrown.
        if (outputStream != null) {
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                outputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
