/*
 * Connects Parse push state to the plugin on the main thread. It tracks resume and pause through
 * VisibilityManager and holds a notification intent until the plugin is active and
 * markReadyForNotifications has been called; it then forwards the intent's push-data string.
 * Subscribing and unsubscribing run in the background and report a ParseSubscriptionResult to a
 * callback. The channel list is read synchronously from the current installation, and permission
 * requests go to the given NotificationPermissionRequester.
 */
package com.fendator.capacitor.plugin.parse.presenter

import android.content.Intent
import androidx.annotation.MainThread
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.parse.ParseInstallation
import com.parse.ParsePush
import com.lanroZo.ParsePushBroadcastReceiver
import com.lanroZo.VisibilityManager
import com.fendator.capacitor.plugin.parse.permission.NotificationPermissionRequester

@MainThread
internal class ParsePresenter(
    private val parseNotificationDataForwarder: ParseNotificationDataForwarder,
) {
    private companion object {
        /**
         * Prefixed log texts; for example, ON_RESUME expands to "com.parse.push onResume".
         */
        object LogMessage {
            private const val LOG_PREFIX = "com.parse.push"
            const val ON_RESUME = "$LOG_PREFIX onResume"
            const val ON_PAUSE = "$LOG_PREFIX onPause"

            const val SUBSCRIBE_FAILURE = "$LOG_PREFIX failed to subscribe to:"
            const val SUBSCRIBE_SUCCESS = "$LOG_PREFIX successfully subscribed to:"

            const val UNSUBSCRIBE_FAILURE = "$LOG_PREFIX failed to unsubscribe to:"
            const val UNSUBSCRIBE_SUCCESS = "$LOG_PREFIX successfully unsubscribed to:"


            const val LISTING_CHANNEL_FAILURE =
                "Listing Parse channels failed. SubscribedChannels list is null."
        }
    }

    private var pluginIsActive = false
    private var readyForNotifications = false
    /**
     * Holds the latest intent that arrived while the plugin was inactive or not ready; only one is
     * kept, so a newer intent replaces an older one.
     */
    private var pendingIntent: Intent? = null

    @MainThread
    fun pluginResumed() {
        Logger.debug(LogMessage.ON_RESUME)
        VisibilityManager.countResumed()

        pluginIsActive = true
        // Replays an intent held while paused once the ready flag is also set; pluginIsActive is
        // set just above, so handleNewIntent passes its gate.
        if (pendingIntent != null && readyForNotifications)
            handleNewIntent(pendingIntent!!)
    }

    @MainThread
    fun pluginPaused() {
        Logger.debug(LogMessage.ON_PAUSE)
        VisibilityManager.countPaused()
        pluginIsActive = false
    }

    /**
     * Marks all components relevant for handling incoming notifications as ready
     * and handles a pending intent, if there is one.
     */
    @MainThread
    fun markReadyForNotifications() {
        // The flag is set before the call so the gate in handleNewIntent can open; with no pending
        // intent the call forwards nothing.
        readyForNotifications = true
        handleNewIntent(pendingIntent)
    }

    @MainThread
    fun handleNewIntent(intent: Intent?) {
        if (pluginIsActive && readyForNotifications) {
            // A missing extras bundle or a missing key returns early and leaves pendingIntent as
            // it was; a present key whose value is null forwards an empty string.
            val parsePushData = intent
                ?.extras
                ?.takeIf { it.containsKey(ParsePushBroadcastReceiver.KEY_PUSH_DATA) }
                ?.let { it.getString(ParsePushBroadcastReceiver.KEY_PUSH_DATA) ?: "" }
                ?: return

            parseNotificationDataForwarder.forward(parsePushData)
            pendingIntent = null
        } else
            pendingIntent = intent
    }

    @MainThread
    fun getInstallationInfoWithId(): JSObject =
        JSObject().put("id", ParseInstallation.getCurrentInstallation().installationId)

    @MainThread
    fun subscribeToChannel(
        channel: String,
        onResponse: (result: ParseSubscriptionResult) -> Unit,
    ) {
        // The callback gets a null exception on success; on failure the log uses the message,
        // while the caller receives localizedMessage.
        ParsePush.subscribeInBackground(channel) { e ->
            when (e) {
                null -> {
                    Logger.debug("${LogMessage.SUBSCRIBE_SUCCESS} $channel")
                    onResponse(ParseSubscriptionResult.Success)
                }

                else -> {
                    Logger.error("${LogMessage.SUBSCRIBE_FAILURE} $channel: ${e.message}")
                    onResponse(ParseSubscriptionResult.Error(e.localizedMessage))
                }
            }
        }
    }

    @MainThread
    fun unsubscribeToChannel(
        channel: String,
        onResponse: (result: ParseSubscriptionResult) -> Unit,
    ) {
        ParsePush.unsubscribeInBackground(channel) { e ->
            when (e) {
                null -> {
                    Logger.debug("${LogMessage.UNSUBSCRIBE_SUCCESS} $channel")
                    onResponse(ParseSubscriptionResult.Success)
                }

                else -> {
                    Logger.error("${LogMessage.UNSUBSCRIBE_FAILURE} $channel: ${e.message}")
                    onResponse(ParseSubscriptionResult.Error(e.localizedMessage))
                }
            }
        }
    }

    /**
     * Fetches the list of subscribed push channels
     */
    @MainThread
    fun getSubscribedChannels(): ParseFetchSubscribedChannelsResult {
        // If the installation's "channels" list comes back null, the result is an Error; an empty
        // list becomes a Success with an empty JSArray.
        val subscribedChannels = ParseInstallation.getCurrentInstallation()
            .getList<String>("channels")

        return when (subscribedChannels) {
            null -> ParseFetchSubscribedChannelsResult.Error(LogMessage.LISTING_CHANNEL_FAILURE)
            else -> JSArray().apply { subscribedChannels.forEach { put(it) } }
                .let { ParseFetchSubscribedChannelsResult.Success(it) }
        }
    }

    /**
     * Request permissions for push notifications.
     *
     * This does nothing when notifications are already enabled.
     * */
    @MainThread
    fun registerForNotifications(permissionRequester: NotificationPermissionRequester) {
        if (permissionRequester.isPermissionGranted())
            return
        permissionRequester.firePermissionRequest()
    }

}
