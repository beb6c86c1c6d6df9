package com.fendator.capacitor.plugin.parse.presenter

import com.getcapacitor.JSArray

/**
 * Outcome of listing the subscribed push channels.
 */
sealed class ParseFetchSubscribedChannelsResult {
    /**
     * The plugin resolves with this array as "channels".
     */
    data class Success(val channels: JSArray) : ParseFetchSubscribedChannelsResult()
    data class Error(val message: String) : ParseFetchSubscribedChannelsResult()
}
