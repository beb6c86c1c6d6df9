package com.fendator.capacitor.plugin.filePicker.util

import android.net.Uri
import java.io.File
import java.io.IOException

/**
 * Creates temporary files and exposes app files to other apps as content URIs.
 */
interface TemporaryFileProvider {

    /**
     * Returns a content URI other apps can be granted access to. The file must lie in one of the
     * folders the provider's paths file declares.
     */
    fun getUriFromFile(file: File): Uri

    /**
     * Returns the MIME type the content resolver reports for the URI, or null if it knows none.
     */
    fun getMimeTypeFromUri(uri: Uri): String?

    /**
     * Creates a new empty file with a unique name built from prefix and suffix.
     */
    @Throws(IOException::class)
    fun createTempFile(prefix: String, suffix: String): File
}
