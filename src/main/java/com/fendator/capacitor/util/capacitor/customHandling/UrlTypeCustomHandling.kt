/*
 * Result hierarchy for URL classification. NotRequired carries a readable message and splits into
 * Valid and the Invalid cases, while Required names the special handling needed, here only Pdf.
 */
package com.fendator.capacitor.util.capacitor.customHandling

/**
 * Sealed interface describing the handling differences for a url.
 */
sealed interface UrlTypeCustomHandling {
    sealed class NotRequired(val message: String) : UrlTypeCustomHandling {
        data object Valid : NotRequired("Provided URL does not require custom handling")

        /**
         * Empty and Unsecure are NotRequired subtypes, so matching on NotRequired also covers
         * them.
         */
        sealed class Invalid(message: String) : NotRequired(message) {
            data object Empty : Invalid("Provided URL is empty")
            data object Unsecure : Invalid("Provided URL is Unsecure (http) URL")
        }
    }

    /**
     * Required cases carry no message.
     */
    sealed interface Required : UrlTypeCustomHandling {
        data object Pdf : Required
    }
}
