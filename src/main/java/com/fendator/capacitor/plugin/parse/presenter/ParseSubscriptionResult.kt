package com.fendator.capacitor.plugin.parse.presenter

/**
 * Outcome of subscribing to or unsubscribing from a push channel.
 */
sealed class ParseSubscriptionResult {
    object Success : ParseSubscriptionResult()
    /**
     * The message may be null. The call is rejected with it as it is.
     */
    data class Error(val message: String?) : ParseSubscriptionResult()
}
