/*
 * Collects the https URLs that appear as quoted attribute values in HTML and end in one of the
 * listed image or PDF extensions. Duplicates are dropped.
 */
package com.fendator.capacitor.plugin.kvStore.offlineResources

class CacheableResourceUrlScraper: ResourceUrlScraper {
    private val attributeRegex by lazy {
        // Only name=value form with no spaces around "=" is matched.
        Regex("\\b\\w+=[\"']([^\"']+)[\"']")
    }

    private val httpsUrlRegex by lazy {
        Regex("^https://\\S+$")
    }

    private val supportedFileLinkTypes = setOf("png", "jpg", "jpeg", "gif", "webp", "svg", "pdf")

    override fun findResourceUrls(html: String): Set<String> =
        attributeRegex
            .findAll(html)
            .map { it.groupValues[1] }
            .filter { it.isSupportedLink() }
            .toSet()

    /**
     * The extension is compared exactly, so letter case matters.
     */
    private fun String.isSupportedLink(): Boolean =
        httpsUrlRegex.matches(this) && ResourceUrlScraper.getFileExtension(this).let { extension ->
            supportedFileLinkTypes.any{ it == extension }
        }
}
