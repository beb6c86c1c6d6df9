/*
 * Intercepts WebView resource requests so that encrypted offline files are served from decrypted
 * local bytes and PDF URLs go to a native presenter. The offline resource manager checks each
 * request URL first. On a match, the URL is resolved to a path and decrypted, and the bytes are
 * wrapped in a response whose MIME type and status come from the stream. Otherwise the URL
 * identifier decides whether the URL is a PDF, and all other requests fall through to the
 * Capacitor bridge client.
 */
package com.fendator.capacitor.plugin.kvStore.offlineResources

import android.util.Xml
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient
import com.fendator.capacitor.plugin.pdfViewer.PdfPresenter
import com.fendator.capacitor.util.capacitor.customHandling.CustomHandlingUrlIdentifier
import com.fendator.capacitor.util.capacitor.customHandling.DefaultCustomHandlingUrlIdentifier
import com.fendator.capacitor.util.capacitor.customHandling.UrlTypeCustomHandling
import com.fendator.capacitor.util.view.onMainThread
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection

class OfflineAwareWebViewClient(private val bridge: Bridge) : BridgeWebViewClient(bridge) {

    /**
     * Built from the bridge on first use, so nothing is constructed until a request arrives.
     */
    private val offlineResourceManager: OfflineResourceManager by lazy {
        AndroidOfflineResourceManager.build(bridge)
    }

    private val customHandlingUrlIdentifier: CustomHandlingUrlIdentifier by lazy {
        DefaultCustomHandlingUrlIdentifier.createWith(bridge)
    }

    private val pdfPresenter: PdfPresenter by lazy {
        PdfPresenter.createWith(bridge)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        request?.url?.toString()?.let { stringUrl ->
            if (offlineResourceManager.isEncryptedOfflineFileUrl(stringUrl)) {
                val path = offlineResourceManager.offlineFilePath(stringUrl)
                // If no decrypted content comes back (null), the request falls back to the bridge
                // client instead of failing.
                offlineResourceManager.localDecryptedFileContentFromOfflineUrl(path)?.let { data ->
                    return ByteArrayInputStream(data).use { inputStream ->
                        WebResourceResponse(
                            getMimeType(request.url?.path, inputStream),
                            Xml.Encoding.UTF_8.toString(),
                            getStatus(inputStream).code,
                            getStatus(inputStream).reason,
                            mapOf("Cache-Control" to "no-cache"),
                            inputStream
                        )
                    }
                } ?: return super.shouldInterceptRequest(view, request)
            } else
                when (customHandlingUrlIdentifier.identify(stringUrl, null)) {
                    UrlTypeCustomHandling.Required.Pdf -> {
                        loadPdf(stringUrl)
                        // Returning null lets the WebView load the URL itself, bypassing the
                        // bridge client.
                        return null
                    }

                    else -> {}
                }
        }
        return super.shouldInterceptRequest(view, request)
    }

    private fun loadPdf(url: String) {
        // shouldInterceptRequest runs off the UI thread, so presenting the PDF is posted to the
        // main thread.
        onMainThread {
            pdfPresenter.showPdf(
                url,
                true,
                false,
                true,
            )
        }
    }

    private fun getMimeType(path: String?, inputStream: InputStream): String? {
        var mimeType: String? = null
        try {
            mimeType = URLConnection.guessContentTypeFromName(path)
            // The name-based guess comes first. Stream sniffing reads the leading bytes and then
            // resets via mark, so the response body still starts at byte zero. Any exception
            // leaves the result null.
            mimeType = mimeType ?: URLConnection.guessContentTypeFromStream(inputStream)
        } catch (_: Exception) {
        }
        return mimeType
    }

    private fun getStatus(inputStream: InputStream): HttpStatus {
        return try {
            // An available count of -1 maps to 404, and any other count, such as 2048, maps to
            // 200. An IOException maps to 500.
            when (inputStream.available()) {
                -1 -> HttpStatus.NOT_FOUND
                else -> HttpStatus.OK
            }
        } catch (e: IOException) {
            HttpStatus.INTERNAL_SERVER_ERROR
        }
    }

    private enum class HttpStatus(val code: Int, val reason: String) {
        OK(200, "OK"),
        NOT_FOUND(404, "Not Found"),
        INTERNAL_SERVER_ERROR(500, "Internal Server Error"),
    }
}
