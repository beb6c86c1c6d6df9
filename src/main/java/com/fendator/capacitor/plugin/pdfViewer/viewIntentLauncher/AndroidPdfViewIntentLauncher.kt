/*
 * Opens a PDF in another app with an ACTION_VIEW intent, either for a local file exposed as a
 * content URI or for a URL. Both public overloads build their intent and pass it to one private
 * launcher, which turns a missing handler app into a result value instead of an exception.
 */
package com.fendator.capacitor.plugin.pdfViewer.viewIntentLauncher

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.fendator.capacitor.plugin.filePicker.util.AndroidTemporaryFileProvider
import com.fendator.capacitor.plugin.pdfViewer.PdfPresenter
import java.io.File

internal class AndroidPdfViewIntentLauncher(
    private val context: Context
) : PdfViewIntentLauncher {

    override fun fireIntent(file: File): PdfViewIntentLauncher.Result {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(
                AndroidTemporaryFileProvider(context).getUriFromFile(file),
                PdfPresenter.MIMETYPE_PDF
            )
            // Assigning flags replaces any earlier ones; the read grant lets the receiving app
            // open the provider URI.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        return fireIntent(intent)
    }

    override fun fireIntent(url: String): PdfViewIntentLauncher.Result {
        return fireIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun fireIntent(intent: Intent): PdfViewIntentLauncher.Result {
        return try {
            context.startActivity(intent)
            PdfViewIntentLauncher.Result.SUCCESS
        } catch (ex: ActivityNotFoundException) {
            PdfViewIntentLauncher.Result.NO_ACTIVITIES_FOUND
        }
    }
}
