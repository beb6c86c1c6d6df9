package com.fendator.capacitor.plugin.parse.presenter

/**
 * Hands the data of an opened push notification on to the page.
 */
fun interface ParseNotificationDataForwarder {
    /**
     * The JSON string is passed on unparsed as the event's "data".
     */
    fun forward(parsePushData: String)
}
