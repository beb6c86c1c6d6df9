/*
 * Downloads the https resources referenced by a page's HTML into a per-page folder, optionally
 * encrypting them, and returns the HTML rewritten to point at the local copies through the offline
 * URL prefix. Later, URLs carrying that prefix are recognised, mapped back to file paths and, if
 * encrypted, decrypted on read. One lazily built crypter serves both encryption and decryption.
 * pagePath keeps every page folder inside the lazily resolved offline_resources directory.
 */
package com.fendator.capacitor.plugin.kvStore.offlineResources

import com.getcapacitor.Bridge
import com.fendator.capacitor.api.FileDownloader
import com.fendator.capacitor.plugin.kvStore.offlineResources.ResourceUrlScraper.Companion.getFileExtension
import com.fendator.capacitor.util.capacitor.offlineUrlPrefix
import com.fendator.capacitor.util.crypto.HashUtils
import com.fendator.capacitor.util.crypto.symmetric.SymmetricCrypter
import com.fendator.capacitor.util.crypto.symmetric.crypter.FileContentCrypter
import com.fendator.capacitor.util.system.file.AndroidFileCreator
import com.fendator.capacitor.util.system.file.FileCreator
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import java.io.File

class AndroidOfflineResourceManager(
    private val filesDir: File,
    private val fileCreator: FileCreator,
    private val offlineUrlPrefix: String,
    private val resourceUrlScraper: ResourceUrlScraper = CacheableResourceUrlScraper(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : OfflineResourceManager {
    private val offlineResourcesPath by lazy {
        fileCreator.getNewFile(filesDir, OFFLINE_RESOURCES)
    }

    private val fileContentCrypter by lazy {
        FileContentCrypter.build()
    }

    private val offlineUrlPathRegex by lazy {
        // Matches paths whose last segment ends in "_encrypted" plus one extension, e.g.
        // ".../abc_encrypted.png", the names downloadCacheableResources gives encrypted files.
        Regex("^.+/([^/]+)_encrypted\\.[^.]+$")
    }

    /**
     * Both checks are needed: the prefix, and "offline_resources" appearing anywhere in the URL.
     */
    override fun isOfflineUrl(url: String): Boolean =
        url.startsWith(offlineUrlPrefix) && url.contains(OFFLINE_RESOURCES)

    override fun offlineFilePath(url: String): String =
        url.removePrefix(offlineUrlPrefix)

    override fun isEncryptedOfflineFileUrl(url: String): Boolean =
        isOfflineUrl(url) && offlineUrlPathRegex.matches(offlineFilePath(url))

    override fun localDecryptedFileContentFromOfflineUrl(url: String): ByteArray? =
        try {
            // A read exception and a decryption error both end in null.
            val fileContent = fileCreator.getNewFile(url).readBytes()
            // runBlocking is used because decrypt is a suspend call inside a non-suspend method,
            // so it blocks the calling thread.
            when (val result = runBlocking { fileContentCrypter.decrypt(fileContent) }) {
                is SymmetricCrypter.Result.Success -> result.data
                is SymmetricCrypter.Result.Error -> null
            }
        } catch (e: Exception) {
            null
        }

    override suspend fun downloadCacheableResources(
        pageKey: String,
        html: String,
        encrypt: Boolean,
        overwriteFiles: Boolean,
        okHttpClient: OkHttpClient,
    ): String = withContext(ioDispatcher) {
        var newHtml = html
        val urls = resourceUrlScraper.findResourceUrls(html)
        // With no matching URLs, the HTML is returned before any page folder is resolved.
        if (urls.isEmpty()) {
            return@withContext html
        }

        val pagePath = pagePath(pageKey)

        urls.forEach { url ->
            val suffix = if (encrypt) ENCRYPTED_SUFFIX else ""
            // The name is the SHA-256 of the full URL, so a repeated URL maps to the same file;
            // e.g. an encrypted png becomes "<hash>_encrypted.png", and the suffix keeps it apart
            // from an unencrypted copy.
            val fileName = "${HashUtils.sha256Hash(url)}${suffix}.${getFileExtension(url)}"
            val localFile = fileCreator.getNewFile(pagePath, fileName)
            // An existing file is linked as is, without downloading, unless overwriting is
            // requested.
            val fileToLink = if (!overwriteFiles && localFile.exists()) {
                localFile
            } else {
                // A failed download, encryption or store skips this URL, so its text stays
                // unchanged in the HTML.
                val downloadedFile = FileDownloader.downloadFile(url, okHttpClient) ?: return@forEach
                val fileContent = if (encrypt) {
                    when (val result = fileContentCrypter.encrypt(downloadedFile.content)) {
                        is SymmetricCrypter.Result.Success -> result.data
                        is SymmetricCrypter.Result.Error -> return@forEach
                    }
                } else {
                    downloadedFile.content
                }

                try {
                    fileCreator.storeInLocalFile(fileContent, pagePath, fileName)
                } catch (e: Exception) {
                    return@forEach
                }
            }
            // Every occurrence of the URL text is replaced; fileToLink is either the existing file
            // or whatever storeInLocalFile returned.
            newHtml = newHtml.replace(url, offlineUrlPrefix + fileToLink.absolutePath)
        }

        newHtml
    }

    override fun deletePageResources(key: String) {
        // Deletes the page folder and everything in it; a key that escapes the base directory
        // throws in pagePath first.
        pagePath(key).deleteRecursively()
    }

    private fun pagePath(pageKey: String): File {
        val path = fileCreator.getNewFile(
            directory = offlineResourcesPath,
            fileName = pageKey
        )
        // The trailing separator makes the base folder itself and siblings such as
        // "offline_resources_x" fail the check; e.g. key "../x" resolves outside and throws
        // IllegalArgumentException.
        val basePath = offlineResourcesPath.canonicalPath + File.separator
        require(path.canonicalPath.startsWith(basePath)) { "Invalid page key" }
        return path
    }

    companion object {
        /**
         * Uses the bridge activity's files directory and offline prefix, with the default scraper
         * and IO dispatcher.
         */
        fun build(
            bridge: Bridge,
            fileCreator: FileCreator = AndroidFileCreator()
        ): OfflineResourceManager =
            AndroidOfflineResourceManager(
                filesDir = bridge.activity.filesDir,
                fileCreator = fileCreator,
                offlineUrlPrefix = bridge.offlineUrlPrefix
            )

        const val OFFLINE_RESOURCES = "offline_resources"

        const val ENCRYPTED_SUFFIX = "_encrypted"
    }
}
