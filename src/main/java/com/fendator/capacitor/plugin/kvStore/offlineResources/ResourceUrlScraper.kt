/*
 * Scrapes a set of resource URLs from HTML and provides a helper that extracts a lowercase file
 * extension from a URL.
 */
package com.fendator.capacitor.plugin.kvStore.offlineResources

import java.util.Locale

interface ResourceUrlScraper {

    fun findResourceUrls(html: String): Set<String>

    companion object {
        fun getFileExtension(url: String): String? {
            val cleanUrl = url.substringBefore('?')
            val lastDotIndex = cleanUrl.lastIndexOf('.')
            val lastSlashIndex = cleanUrl.lastIndexOf('/')
            // The query is stripped first. For example, "a/b.PNG?x=1" gives "png", while "a.b/c"
            // and "a/b." give null because the dot comes before the last slash or ends the string.
            return if (lastDotIndex != -1 && lastDotIndex > lastSlashIndex && lastDotIndex < cleanUrl.length - 1) {
                cleanUrl.substring(lastDotIndex + 1).lowercase(Locale.ROOT)
            } else null
        }
    }
}
