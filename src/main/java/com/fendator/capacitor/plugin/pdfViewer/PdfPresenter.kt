/*
 * Shows a PDF from a URL, either in an in-app overlay viewer or through an external viewing
 * intent, once the URL has been identified as a PDF. showPdf builds a fresh overlay view model and
 * in-app view on every call, then runs downloadAndShowPdf in that model's scope. Offline URLs are
 * read from local storage, decrypting when needed; otherwise a direct intent may be tried, or the
 * bytes are downloaded and written into a cache subdirectory. The last loaded file and URL are
 * kept in fields so the overlay's download and share buttons, and the analytics events, act on
 * them. downloadFileToDevice needs showPdf to have run first, because it posts to the lateinit
 * overlay model.
 */
package com.fendator.capacitor.plugin.pdfViewer

import android.app.Activity
import androidx.lifecycle.viewModelScope
import com.getcapacitor.Bridge
import com.fendator.capacitor.R
import com.fendator.capacitor.api.FileDownloader
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.analytics.AnalyticsPresenter
import com.fendator.capacitor.plugin.analytics.event.AnalyticsSimpleEvent
import com.fendator.capacitor.plugin.imageGallery.download.share.ShareCompatFileSharer
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayEvent
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayViewModel
import com.fendator.capacitor.plugin.kvStore.offlineResources.AndroidOfflineResourceManager
import com.fendator.capacitor.plugin.kvStore.offlineResources.OfflineResourceManager
import com.fendator.capacitor.plugin.pdfViewer.viewIntentLauncher.AndroidPdfViewIntentLauncher
import com.fendator.capacitor.plugin.pdfViewer.viewIntentLauncher.PdfViewIntentLauncher
import com.fendator.capacitor.util.activity.toast
import com.fendator.capacitor.util.android.mediaStore.FileSaver
import com.fendator.capacitor.util.capacitor.getAnalyticsPlugin
import com.fendator.capacitor.util.capacitor.customHandling.CustomHandlingUrlIdentifier
import com.fendator.capacitor.util.capacitor.customHandling.DefaultCustomHandlingUrlIdentifier
import com.fendator.capacitor.util.capacitor.customHandling.UrlTypeCustomHandling
import com.fendator.capacitor.util.system.SystemCallUtils
import com.fendator.capacitor.util.system.file.AndroidFileCreator
import com.fendator.capacitor.util.system.file.FileCreator
import com.fendator.capacitor.util.view.ActivityLoadingIndicatorView
import com.fendator.capacitor.util.view.LoadingIndicatorView
import java.io.File
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class PdfPresenter(
    private val activity: Activity,
    private val fileCreator: FileCreator,
    private val okHttpClient: OkHttpClient,
    private val offlineResourceManager: OfflineResourceManager,
    private val customHandlingUrlIdentifier: CustomHandlingUrlIdentifier,
    private val viewIntentLauncher: PdfViewIntentLauncher,
    private val analytics: AnalyticsPresenter
) {
    /**
     * Lazy, so the activity loading indicator is only built the first time the external-viewer
     * path needs it.
     */
    private val loadingIndicatorView: LoadingIndicatorView by lazy { ActivityLoadingIndicatorView(activity) }
    /**
     * Both lateinit fields are replaced on every showPdf call; reading them before the first call
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var overlayViewModel: ImageOverlayViewModel
    private lateinit var internalPdfView: InternalPdfView

    /**
     * Null until a file is loaded, and reset to null when writing a download to the cache fails,
     * which turns download and share into no-ops.
     */
    private var loadedPdfFile: LoadedFile? = null
    /**
     * Stays empty until the in-app view callback runs; it is sent as the analytics contentId.
     */
    private var loadedUrl = ""

    /**
     * JvmOverloads gives Java callers an extra overload without the callback, which then defaults
     * to a no-op.
     */
    @JvmOverloads
    fun showPdf(
        url: String,
        useInAppViewer: Boolean,
        useDirectUrlViewIntent: Boolean,
        downloadEnabled: Boolean,
        callback: (OperationResult) -> Unit = {}
    ) {
        // A NotRequired result passes its own message to the callback; any required type other
        // than Pdf is rejected with a fixed message.
        when (val identifiedFile = customHandlingUrlIdentifier.identify(url, null)) {
            is UrlTypeCustomHandling.NotRequired -> {
                callback(OperationResult.Error(identifiedFile.message))
                return
            }

            is UrlTypeCustomHandling.Required.Pdf -> Unit
            else -> {
                callback(OperationResult.Error("URL is not a PDF"))
                return
            }
        }

        // The overlay's close action closes the in-app view, and its download and share actions
        // call back into this presenter.
        overlayViewModel = ImageOverlayViewModel.createWith(
            { internalPdfView.close() },
            this::downloadFileToDevice,
            this::shareFile,
        )
        val overlayView = ImageOverlayView.createWith(overlayViewModel, activity)
        // The trailing lambda sets button visibility, records the URL for analytics and, only when
        // downloads are enabled, logs a preview event.
        internalPdfView = InternalPdfView.createWith(
            hostActivity = activity,
            overlayView = overlayView,
        ) {
            updateDownloadButtonVisibility(downloadEnabled, useInAppViewer)
            loadedUrl = url
            if (downloadEnabled) {
                sendAnalyticEvent(false)
            }
        }
        // The load is tied to this overlay model's coroutine scope, so the callback is invoked
        // from that coroutine.
        overlayViewModel.viewModelScope.launch {
            downloadAndShowPdf(url, useInAppViewer, useDirectUrlViewIntent, callback)
        }
    }

    /**
     * Deletes the whole cache subdirectory; Kotlin's deleteRecursively also returns true when the
     * directory did not exist.
     */
    fun clearTemporaryCaches(): Boolean = cacheDirectory().deleteRecursively()

    private fun cacheDirectory() = fileCreator.getNewFile(activity.cacheDir, CACHE_PATH)

    private suspend fun downloadAndShowPdf(
        url: String,
        useInAppViewer: Boolean,
        useDirectUrlViewIntent: Boolean,
        callback: (OperationResult) -> Unit
    ) {
        // Offline URLs skip both the network and the intent paths entirely.
        if (offlineResourceManager.isOfflineUrl(url)) {
            callback(loadLocalPdfFile(url))
            return
        }

        // The direct URL intent is tried only for the external path when requested; if it does not
        // succeed, the code falls through to downloading the file.
        if (
            !useInAppViewer && useDirectUrlViewIntent &&
            viewIntentLauncher.fireIntent(url) == PdfViewIntentLauncher.Result.SUCCESS
        ) {
            callback(OperationResult.Success)
            return
        }

        // The in-app viewer opens before the download so it is visible while the bytes load; the
        // external path shows a loading indicator instead.
        if (useInAppViewer) {
            internalPdfView.open()
        } else {
            loadingIndicatorView.show()
        }

        val loadedFile = FileDownloader.downloadFile(url, okHttpClient)

        if (!useInAppViewer) {
            loadingIndicatorView.hide()
        }

        // A null result means the download failed, so an in-app viewer opened above has to be
        // closed again.
        if (loadedFile == null) {
            // for in app viewer, we need to close the viewer and inform the error
            if (useInAppViewer) {
                internalPdfView.close()
            }
            callback(OperationResult.Error(ERROR_UNEXPECTED))
            return
        }

        // Both viewers take a local file, so the bytes are written into the cache directory;
        // toLocal returns null on any exception.
        val optionalFile = LoadedFile.InMemory(loadedFile.content, loadedFile.name)
            .toLocal(fileCreator, cacheDirectory())

        // Assigned even when null, so a failed write also clears the previous file.
        loadedPdfFile = optionalFile
        val file = optionalFile ?: run {
            if (useInAppViewer) {
                internalPdfView.close()
            }
            callback(OperationResult.Error(ERROR_UNEXPECTED))
            return
        }

        // for in app view, the viewer already open, need to load the file after the download
        if (useInAppViewer) {
            internalPdfView.load(file)
        } else if (
            viewIntentLauncher.fireIntent(file.file) == PdfViewIntentLauncher.Result.NO_ACTIVITIES_FOUND
        ) {
            // it means we don't have an app to handle the PDF file, so we're opening in in app view
            internalPdfView.open()
            // Opening happens here because this fallback path did not open the viewer before the
            // download.
            internalPdfView.load(file)
        }

        // Every intent result other than NO_ACTIVITIES_FOUND also ends here, so it is reported as
        // Success.
        callback(OperationResult.Success)
    }

    private fun loadLocalPdfFile(url: String): OperationResult {
        val path = offlineResourceManager.offlineFilePath(url)
        val pdfFile =
            if (offlineResourceManager.isEncryptedOfflineFileUrl(url)) {
                val content = offlineResourceManager.localDecryptedFileContentFromOfflineUrl(path)
                    ?: return OperationResult.Error(ERROR_FAILED_LOADING_PDF)

                LoadedFile.InMemory(
                    content,
                    path.substringAfterLast('/').replace(
                        AndroidOfflineResourceManager.ENCRYPTED_SUFFIX,
                        ""
                    )
                )
            } else {
                // Plain offline files are used in place; a missing file yields the load error
                // rather than a download.
                fileCreator
                    .getNewFile(path)
                    .takeIf { it.exists() }
                    ?.let(LoadedFile::Local)
                    ?: return OperationResult.Error(ERROR_FAILED_LOADING_PDF)
            }

        // An in-memory file stays in memory here and is only written to the cache when it is
        // downloaded or shared.
        loadedPdfFile = pdfFile
        // Offline PDFs always use the in-app viewer, whatever useInAppViewer was.
        internalPdfView.open()
        internalPdfView.load(pdfFile)

        return OperationResult.Success
    }

    fun downloadFileToDevice() {
        // For an in-memory file, toLocal writes a new cache copy on each call; with no file, or a
        // failed write, no toast appears.
        loadedPdfFile?.toLocal(fileCreator, cacheDirectory())?.run {
            val contentResolver = activity.contentResolver
            val successMessageId =
                if (FileSaver(contentResolver).saveFileToDownloads(file, MIMETYPE_PDF)) {
                    R.string.FileDownloadSuccess
                } else {
                    R.string.FileDownloadFailure
                }

            activity.toast(activity.resources.getString(successMessageId))
        }

        // Posted and followed by the download analytics event even when nothing was saved.
        overlayViewModel.onEvent(ImageOverlayEvent.DownloadFinished)

        sendAnalyticEvent(true)
    }

    internal fun shareFile() {
        // Does nothing when no file is loaded or writing it to the cache fails.
        loadedPdfFile?.toLocal(fileCreator, cacheDirectory())?.run {
            ShareCompatFileSharer(activity).share(file)
        }
    }

    private fun updateDownloadButtonVisibility(downloadEnabled: Boolean, useInAppViewer: Boolean) {
        // Buttons are hidden only for the in-app viewer with downloads disabled: downloadEnabled
        // false with useInAppViewer true hides both, while useInAppViewer false keeps share
        // visible. Download additionally requires SystemCallUtils.isMinSdk29().
        val downloadInaccessible = !downloadEnabled && useInAppViewer
        overlayViewModel.onEvent(
            ImageOverlayEvent.SetShowDownloadButton(SystemCallUtils.isMinSdk29() && !downloadInaccessible)
        )
        overlayViewModel.onEvent(ImageOverlayEvent.SetShowShareButton(!downloadInaccessible))
    }

    private fun sendAnalyticEvent(isFileDownloaded: Boolean) {
        // The resulting contentType reads, for example, "application/pdf: Saved".
        val analyticSubAction = if (isFileDownloaded) "Saved" else "Previewed"
        val analyticActionTitle = if (isFileDownloaded) {
            ANALYTICS_EVENT_PDF_DOWNLOADED
        } else {
            ANALYTICS_EVENT_PDF_PREVIEWED
        }

        analytics.trackSimpleEvent(
            AnalyticsSimpleEvent(
                name = analyticActionTitle,
                contentId = loadedUrl,
                contentType = "$MIMETYPE_PDF: $analyticSubAction",
                scope = "App"
            )
        )
    }

    /**
     * A PDF held either as downloaded or decrypted bytes with a file name, or as an existing file
     * on disk.
     */
    sealed interface LoadedFile {
        data class InMemory(val bytes: ByteArray, val fileName: String) : LoadedFile
        data class Local(val file: File) : LoadedFile

        /**
         * Local returns itself; InMemory is stored under fileName in cacheDir, giving null if
         * storing throws.
         */
        fun toLocal(fileCreator: FileCreator, cacheDir: File) = when (this) {
            is Local -> this
            is InMemory -> try {
                Local(fileCreator.storeInLocalFile(bytes, cacheDir, fileName))
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Passed to showPdf's callback; Error carries a message meant for the caller.
     */
    sealed interface OperationResult {
        data object Success : OperationResult
        data class Error(val message: String) : OperationResult
    }

    companion object {
        const val MIMETYPE_PDF = "application/pdf"
        const val CACHE_PATH = "shared_pdfs"
        const val ERROR_FAILED_LOADING_PDF = "Failed to load PDF"
        const val ERROR_UNEXPECTED = "Unexpected error"
        const val ANALYTICS_EVENT_PDF_PREVIEWED = "DOCUMENT_PREVIEWED"
        const val ANALYTICS_EVENT_PDF_DOWNLOADED = "DOCUMENT_DOWNLOADED"

        /**
         * Builds the default dependencies from the bridge; the application must be App, or the
         * cast throws ClassCastException.
         */
        @JvmOverloads
        fun createWith(
            bridge: Bridge,
            fileCreator: FileCreator = AndroidFileCreator(),
            viewIntentLauncher: PdfViewIntentLauncher = AndroidPdfViewIntentLauncher(bridge.activity)
        ) = PdfPresenter(
            bridge.activity,
            fileCreator,
            (bridge.activity.application as App).okHttpClient,
            AndroidOfflineResourceManager.build(bridge, fileCreator),
            DefaultCustomHandlingUrlIdentifier.createWith(bridge),
            viewIntentLauncher,
            bridge.getAnalyticsPlugin().presenter,
        )
    }
}
