package com.fendator.capacitor.util.capacitor.customHandling

import com.getcapacitor.Bridge
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.kvStore.offlineResources.AndroidOfflineResourceManager
import com.fendator.capacitor.plugin.kvStore.offlineResources.OfflineResourceManager
import com.fendator.capacitor.util.cookies.loadCookies

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Default implementation of an Url type identifier.
 *
 * See the interface. If the url alone is not conclusive, Android will try to get
 * conclusive information from the network via HEAD request.
 */
class DefaultCustomHandlingUrlIdentifier(
    private val offlineResourceManager: OfflineResourceManager,
    private val okHttpClient: OkHttpClient,
    private val onReloadCookiesRequested: () -> Unit,
) : CustomHandlingUrlIdentifier {
    override fun identify(
        url: String,
        mimeType: String?,
    ): UrlTypeCustomHandling {
        // Whitespace-only urls count as empty.
        if (url.trim().isEmpty()) return UrlTypeCustomHandling.NotRequired.Invalid.Empty

        val secure = url.startsWith("https://")
        // Plain http passes only when it is a local offline resource url.
        if (!secure && !offlineResourceManager.isOfflineUrl(url)) return UrlTypeCustomHandling.NotRequired.Invalid.Unsecure

        // Prefix match lets values like "application/pdf; charset=..." through.
        if (!mimeType.isNullOrEmpty() && mimeType.startsWith(MIMETYPE_PDF)) return UrlTypeCustomHandling.Required.Pdf

        val lowerCase = url.lowercase()
        fun isPdfByContent() = getContentTypeFromHeadRequest(url) == MIMETYPE_PDF
        return when {
            // Path endings and query or fragment markers are trusted without any network call.
            lowerCase.endsWith(".pdf") || lowerCase.contains(".pdf?") || lowerCase.contains(".pdf#") ->
                UrlTypeCustomHandling.Required.Pdf

            (lowerCase.contains(".pdf&") || lowerCase.contains("/pdf/")) && isPdfByContent() ->
                UrlTypeCustomHandling.Required.Pdf
            else -> UrlTypeCustomHandling.NotRequired.Valid
        }
    }

    companion object {
        fun createWith(bridge: Bridge): CustomHandlingUrlIdentifier =
            DefaultCustomHandlingUrlIdentifier(
                offlineResourceManager = AndroidOfflineResourceManager.build(bridge),
                okHttpClient = (bridge.activity.application as App).okHttpClient,
                onReloadCookiesRequested = { // necessary to ensure cookie is present
                    bridge.loadCookies()
                },
            )

        private const val HEADER_CONTENT_TYPE = "Content-Type"
        private const val MIMETYPE_PDF = "application/pdf"

        /**
         * Shared across all instances and never evicted; failed lookups are not cached, so they
         * are retried.
         */
        private val contentTypeForUrlCache: MutableMap<String, String> = mutableMapOf()
    }

    /**
     * Note: This is a HEAD request. This is synchronous in this function, so has to be used from a
     * Non-Ui thread.
     *
     * @return content type or null if the request failed, is not successful or no content type is
     * available
     */
    private fun getContentTypeFromHeadRequest(url: String): String? {
        contentTypeForUrlCache[url]?.let { return it }

        // Necessary to ensure the cookie is set.
        onReloadCookiesRequested()
        val request =
            Request.Builder()
                .url(url)
                .head()
                .build()
        // Blocking call; network errors are thrown to the caller rather than mapped to null.
        val response = okHttpClient.newCall(request).execute()
        return response.use {
            if (!it.isSuccessful) return null
            // The header value is lowercased, so "Application/PDF" matches, but a value with
            // parameters does not equal MIMETYPE_PDF.
            it.header(HEADER_CONTENT_TYPE)?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        }.also {
            contentTypeForUrlCache[url] = it
        }
    }
}
