package com.fendator.capacitor.plugin.filePicker.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.fendator.capacitor.BuildConfig
import java.io.File

/**
 * Hands out URIs of the app's FileProvider, which the manifest declares under [AUTHORITY] with
 * the folders of res/xml/file_provider_paths.xml (cache and files). Temp files are created in
 * the cache dir.
 */
class AndroidTemporaryFileProvider(
    private val context: Context
) : TemporaryFileProvider {

    /**
     * Throws IllegalArgumentException when the file lies outside the folders the paths file
     * declares.
     */
    override fun getUriFromFile(file: File): Uri =
        FileProvider.getUriForFile(context, AUTHORITY, file)

    override fun getMimeTypeFromUri(uri: Uri): String? = context.contentResolver.getType(uri)

    /**
     * File.createTempFile needs a prefix of at least 3 characters. The system may delete cache
     * files when storage runs low.
     */
    override fun createTempFile(prefix: String, suffix: String): File =
        File.createTempFile(prefix, suffix, context.cacheDir)

    /**
     * APPLICATION_ID includes any suffix of the build variant, and so must the manifest's
     * authority.
     */
    companion object {
        /**
         * Must match android:authorities of the provider in the manifest.
         */
        const val AUTHORITY = "${BuildConfig.APPLICATION_ID}.fileprovider"
    }
}
