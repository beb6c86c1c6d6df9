/*
 * Declares the offline resource operations: classifying URLs, mapping them to file paths, reading
 * decrypted content, downloading a page's cacheable resources, and deleting them by key.
 */
package com.fendator.capacitor.plugin.kvStore.offlineResources

import okhttp3.OkHttpClient

interface OfflineResourceManager {
    fun offlineFilePath(url: String): String
    fun isOfflineUrl(url: String): Boolean
    fun localDecryptedFileContentFromOfflineUrl(url: String): ByteArray?
    fun isEncryptedOfflineFileUrl(url: String): Boolean
    suspend fun downloadCacheableResources(
        pageKey: String,
        html: String,
        encrypt: Boolean,
        overwriteFiles: Boolean,
        okHttpClient: OkHttpClient,
    ): String
    fun deletePageResources(key: String)
}
