/*
 * Shares either a bitmap or a PDF file through the system chooser built with
 * ShareCompat.IntentBuilder. A bitmap is first written as a JPEG-typed file in the app cache by
 * storeInCache, and the content URI from the temporary file provider is attached as the stream. A
 * PDF file is turned into a URI directly. Each share call reads intentBuilder, which returns a new
 * builder every time, so no chooser settings carry over between calls.
 */
package com.fendator.capacitor.plugin.imageGallery.download.share

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.app.ShareCompat
import com.fendator.capacitor.plugin.filePicker.util.AndroidTemporaryFileProvider
import com.fendator.capacitor.plugin.filePicker.util.TemporaryFileProvider
import com.fendator.capacitor.plugin.imageGallery.download.ImageSavePresenter
import com.fendator.capacitor.plugin.pdfViewer.PdfPresenter
import com.fendator.capacitor.util.system.file.AndroidFileCreator
import com.fendator.capacitor.util.system.file.FileCreator
import java.io.File

class ShareCompatFileSharer(private val context: Context) {
    private val temporaryFileProvider: TemporaryFileProvider by lazy { AndroidTemporaryFileProvider(context) }

    fun share(bitmap: Bitmap) = intentBuilder
        .setType(TYPE_IMAGE_JPEG)
        .addStream(storeInCache(bitmap))
        .startChooser()

    fun share(pdfFile: File) = intentBuilder
        .setType(PdfPresenter.MIMETYPE_PDF)
        .setStream(temporaryFileProvider.getUriFromFile(pdfFile))
        .startChooser()

    val intentBuilder: ShareCompat.IntentBuilder
        get() = ShareCompat.IntentBuilder(context)

    fun storeInCache(
        bitmap: Bitmap,
        fileCreator: FileCreator = AndroidFileCreator(),
        presenter: ImageSavePresenter = ImageSavePresenter()
    ): Uri {
        val cacheDirPath = context.cacheDir.toString()
        val cachePath = fileCreator.getNewFile(cacheDirPath)
        // This makes sure the directory exists before a file is created inside it.
        cachePath.mkdirs()
        val file = fileCreator.getNewFile(cachePath, presenter.fileName)
        val outputStream = fileCreator.getNewFileOutputStream(file)
        presenter.saveImageToStream(bitmap, outputStream)
        // The stream is closed before the URI is returned, so the receiving app reads a complete
        // file.
        outputStream.close()
        return temporaryFileProvider.getUriFromFile(file)
    }

    private companion object {
        @Deprecated("Use platform given type constants")
        const val TYPE_IMAGE_JPEG = "image/jpeg"
    }
}
