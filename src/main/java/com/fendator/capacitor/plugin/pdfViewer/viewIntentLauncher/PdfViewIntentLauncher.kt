/*
 * Contract for opening a PDF from a file or URL, reporting whether any app handled it.
 */
package com.fendator.capacitor.plugin.pdfViewer.viewIntentLauncher

import java.io.File

public interface PdfViewIntentLauncher {

    enum class Result {
        SUCCESS,
        NO_ACTIVITIES_FOUND
    }

    fun fireIntent(file: File): Result

    fun fireIntent(url: String): Result
}
