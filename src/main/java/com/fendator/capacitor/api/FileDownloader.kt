package com.fendator.capacitor.api

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.text.Regex
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object FileDownloader {

    /**
     * Downloads a file from the given URL using the provided OkHttpClient.
     *
     * @param url The URL of the file to download.
     * @param okHttpClient The OkHttpClient instance to use for the request.
     * @return A DownloadedFile containing the file content and name, or null if download fails.
     */
    public suspend fun downloadFile(url: String, okHttpClient: OkHttpClient): DownloadedFile? = suspendCancellableCoroutine { continuation ->
        val call = okHttpClient.newCall(Request.Builder().url(url).build())
        // Cancelling the coroutine also cancels the HTTP call, so an abandoned download does not
        // keep the connection or the body read running.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // After cancellation the continuation must not be resumed; cancelling the call
                // itself reports a failure here.
                if (continuation.isCancelled) return
                continuation.resume(null)
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    response.close()
                    continuation.resume(null)
                    return
                }
                // Reading the whole body into memory can fail midway; any exception yields null
                // instead of escaping the OkHttp callback thread.
                val content = try {
                    response.body?.byteStream()?.use { it.readBytes() }
                } catch (e: Exception) {
                    continuation.resume(null)
                    return
                }
                if (content == null) {
                    continuation.resume(null)
                    return
                }
                // Checked only after the body is read, since cancellation can land while the bytes
                // are being streamed.
                if (continuation.isCancelled) return
                continuation.resume(DownloadedFile(content, extractFileName(response, url)))
            }
        })
    }

    private fun extractFileName(response: Response, url: String): String {
        val contentDisposition = response.header("Content-Disposition")
        if (contentDisposition != null) {
            // The quotes are optional, so both filename="a.pdf" and filename=a.pdf; size=1 give a.pdf.
            val match = Regex("filename=(?:\"([^\"]+)\"|([^;]+))").find(contentDisposition)
            if (match != null) {
                return match.groupValues[1].ifEmpty { match.groupValues[2] }
            }
        }
        // Without a usable header the last path segment is used, e.g. ".../files/report.pdf?v=2"
        // gives "report.pdf"; a URL ending in '/' gives an empty name.
        return url.substringBefore('?').substringAfterLast('/')
    }
}
