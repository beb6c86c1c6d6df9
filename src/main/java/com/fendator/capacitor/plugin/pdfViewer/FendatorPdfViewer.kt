/*
 * Exposes a Capacitor method, launch, that reads a url and three optional flags from the call,
 * loads cookies into the bridge and passes the request to a PdfPresenter. The presenter's result
 * resolves or rejects the call. The presenter is built lazily from the bridge on first use, and
 * its temporary caches are cleared when the plugin is destroyed.
 */
package com.fendator.capacitor.plugin.pdfViewer

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.util.cookies.loadCookies

@CapacitorPlugin(name = "FendatorPdfViewer")
class FendatorPdfViewer : Plugin() {
    companion object {
        const val KEY_URL = "url"
        const val KEY_USE_IN_APP_VIEWER = "useInAppViewer"
        const val KEY_USE_DIRECT_URL_VIEW_INTENT = "useDirectUrlViewIntent"
        const val KEY_DOWNLOAD_ENABLED = "downloadEnabled"

        const val ERROR_MISSING_KEY_URL = "Must provide a url to open"
    }

    private val presenter: PdfPresenter by lazy {
        PdfPresenter.createWith(bridge)
    }

    override fun handleOnDestroy() {
        presenter.clearTemporaryCaches()
        super.handleOnDestroy()
    }

    @PluginMethod
    fun launch(call: PluginCall) {
        // Without a url the call is rejected and nothing else runs, including cookie loading.
        val url = call.getString(KEY_URL) ?: run {
            call.reject(ERROR_MISSING_KEY_URL)
            return
        }

        bridge.loadCookies()

        // Each absent flag defaults to false, so a call with only a url uses none of the three
        // options.
        val useInAppViewer = call.getBoolean(KEY_USE_IN_APP_VIEWER) ?: false
        val useDirectUrlViewIntent = call.getBoolean(KEY_USE_DIRECT_URL_VIEW_INTENT) ?: false
        val downloadEnabled = call.getBoolean(KEY_DOWNLOAD_ENABLED) ?: false

        presenter.showPdf(
            url,
            useInAppViewer,
            useDirectUrlViewIntent,
            downloadEnabled,
        ) { result ->
            when (result) {
                is PdfPresenter.OperationResult.Success -> call.resolve()
                is PdfPresenter.OperationResult.Error -> call.reject(
                    result.message,
                )
            }
        }
    }
}
