package com.fendator.capacitor.plugin.imageGallery.download

import android.app.Activity
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.fendator.capacitor.util.system.SystemCallUtils
import java.io.File
import java.io.FileOutputStream

/**
 * Saves the bitmap as a JPEG into the device's gallery and returns its MediaStore uri, or null when
 * no gallery entry could be created.
 *
 * From SDK 29 on the entry is inserted as pending, written through the resolver and then released;
 * below, the file is written into the public pictures directory and then registered by its path.
 */
fun saveImage(bitmap: Bitmap, activity: Activity): Uri? {
    // The presenter supplies the file name and the MediaStore values for both branches below.
    val presenter = ImageSavePresenter()
    val contentResolver = activity.contentResolver

    if (SystemCallUtils.isMinSdk29()) {
        val uri = contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().fromMap(presenter.getContentValuesMap()),
        ) ?: return null
        presenter.saveImageToStream(bitmap, contentResolver.openOutputStream(uri))
        // The entry stays hidden from other apps until it is no longer pending.
        contentResolver.update(
            uri,
            ContentValues().fromMap(mapOf(MediaStore.Images.ImageColumns.IS_PENDING to 0)),
            null,
            null,
        )
        // The entry is returned only after its pending flag is cleared.
        return uri
    }

    @Suppress("DEPRECATION")
    val picturesDirectory = Environment.getExternalStoragePublicDirectory(SystemCallUtils.getPicturesDirectory())
    // Creates the pictures directory when it is missing and leaves an existing one as it is.
    picturesDirectory.mkdirs()
    val file = File(picturesDirectory, presenter.fileName)
    presenter.saveImageToStream(bitmap, FileOutputStream(file))
    // The file is written before it is registered by its path. The insert returns null when no
    // entry could be created.
    return contentResolver.insert(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        ContentValues().fromMap(presenter.getContentValuesCompat(file)),
    )
}
