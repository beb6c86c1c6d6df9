package com.fendator.capacitor.util.capacitor.customHandling

/**
 * Functional interface, so a lambda can stand in for the identifier.
 */
fun interface CustomHandlingUrlIdentifier {
    /**
     * Identifies whether a url requires custom handling.
     *
     * Implementation notes:
     * - determining of pdf may perform an additional request, if the url is not sufficient for
     *   detecting PDF
     *
     * @param url to work on, does not care whether this is valid or not. Will return
     * Invalid for empty or unsecure urls
     *
     * @param mimeType mimetype coming from a detected download, or null.
     */
    fun identify(
        url: String,
        mimeType: String?,
    ): UrlTypeCustomHandling
}
