/*
 * Exposes a plugin method that reads image objects, a start index and download and share flags
 * from the call, and passes them to a presenter. A missing or empty image list resolves at once;
 * otherwise cookies are loaded on the bridge before the gallery opens.
 */
package com.fendator.capacitor.plugin.imageGallery

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.util.cookies.loadCookies
import org.json.JSONObject

@Suppress("unused") // reflected
@CapacitorPlugin(
    name = "FendatorImageGallery",
    permissions = [],
)
class FendatorImageGallery : Plugin() {

    /**
     * Created on the first openGallery call that has images, then reused for later calls.
     */
    private val presenter by lazy { ImageGalleryPresenter.build(bridge) }

    @PluginMethod
    fun openGallery(call: PluginCall) {
        val images = call.getArray(KEY_IMAGES)?.toList<JSONObject>() ?: emptyList<JSONObject>()
        if (images.isEmpty()) {
            call.resolve()
            return // no images to show
        }

        bridge.loadCookies()

        presenter.openGallery(
            images,
            call.getInt(KEY_DISPLAY_INDEX),
            call.getBoolean(KEY_DOWNLOAD_ENABLED),
            call.getBoolean(KEY_SHARE_ENABLED)
        )

        // Resolves as soon as the presenter returns, so nothing the user later does in the gallery
        // is reported back to the caller.
        call.resolve()
    }

    companion object {
        const val KEY_IMAGES = "images"
        const val KEY_DISPLAY_INDEX = "displayIndex"
        const val KEY_DOWNLOAD_ENABLED = "downloadEnabled"
        const val KEY_SHARE_ENABLED = "shareEnabled"
    }
}
