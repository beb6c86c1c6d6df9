package com.fendator.capacitor.plugin.filePicker.util

import com.getcapacitor.Bridge

/**
 * Turns a content or file URI into the path the web page can load it from, the way Capacitor's
 * local server serves such URIs (its "_capacitor_content_" and "_capacitor_file_" paths).
 * @param localUrl: The bridge's local URL, e.g. "https://localhost".
 */
class MediaPortablePathCreator(private val localUrl: String) {

    /**
     * Other URIs are returned unchanged.
     */
    fun createFrom(uri: String): String = when {
        uri.startsWith(CONTENT_SCHEME) ->
            localUrl + uri.replaceFirst(CONTENT_SCHEME, Bridge.CAPACITOR_CONTENT_START + "/")
        uri.startsWith(FILE_SCHEME) ->
            localUrl + uri.replaceFirst(FILE_SCHEME, Bridge.CAPACITOR_FILE_START)
        else -> uri
    }

    private companion object {
        const val CONTENT_SCHEME = "content://"
        const val FILE_SCHEME = "file://"
    }
}
