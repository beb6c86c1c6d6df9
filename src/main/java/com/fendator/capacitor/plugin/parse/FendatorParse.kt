/*
 * Exposes Parse push features to the web page. Each plugin method reads its arguments from the
 * PluginCall and hands the work to the ParsePresenter inside bridge.executeOnMainThread. The
 * presenter's result objects are then turned into a resolve or a reject. The presenter holds this
 * plugin as its forwarder, so opened notifications come back through forward and reach the page as
 * an event. load must run before registerForNotifications, because it creates the permission
 * requester that method passes on.
 */
package com.fendator.capacitor.plugin.parse

import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.parse.permission.Api33NotificationPermissionRequester
import com.fendator.capacitor.plugin.parse.permission.NotificationPermissionRequester
import com.fendator.capacitor.plugin.parse.presenter.ParseFetchSubscribedChannelsResult
import com.fendator.capacitor.plugin.parse.presenter.ParseNotificationDataForwarder
import com.fendator.capacitor.plugin.parse.presenter.ParsePresenter
import com.fendator.capacitor.plugin.parse.presenter.ParseSubscriptionResult

/**
 * Push notifications through Parse; every presenter call runs on the main thread.
 */
@CapacitorPlugin(name = FendatorParse.PLUGIN_ID)
class FendatorParse : Plugin(), ParseNotificationDataForwarder {

    /**
     * Built with this plugin as its ParseNotificationDataForwarder, so forward below is the
     * presenter's only route to the page.
     */
    private val presenter = ParsePresenter(this)
    /**
     * Assigned in load; reading it earlier, as registerForNotifications does, throws an
     * uninitialized property error.
     */
    private lateinit var permissionRequester: NotificationPermissionRequester

    override fun load() {
        super.load()
        // The permission launcher must be registered before the activity is started.
        permissionRequester = Api33NotificationPermissionRequester(activity)
        // A notification opened while the app was not running arrives as the launch intent.
        presenter.handleNewIntent(activity.intent)
    }

    @PluginMethod
    fun getInstallationId(call: PluginCall) {
        bridge.executeOnMainThread { call.resolve(presenter.getInstallationInfoWithId()) }
    }

    @PluginMethod
    fun subscribeToChannel(call: PluginCall) {
        // A missing channel rejects at once, without posting to the main thread or reaching the
        // presenter.
        val channel = call.getString(KEY_CHANNEL) ?: return call.reject(MISSING_CHANNEL)
        // The call settles only when the presenter invokes the callback with its result, not when
        // this block returns.
        bridge.executeOnMainThread { presenter.subscribeToChannel(channel) { resolve(call, it) } }
    }

    @PluginMethod
    fun unsubscribeFromChannel(call: PluginCall) {
        val channel = call.getString(KEY_CHANNEL) ?: return call.reject(MISSING_CHANNEL)
        bridge.executeOnMainThread { presenter.unsubscribeToChannel(channel) { resolve(call, it) } }
    }

    @PluginMethod
    fun getSubscribedChannels(call: PluginCall) {
        bridge.executeOnMainThread {
            // The result is returned directly, so the call settles within this main-thread block.
            when (val result = presenter.getSubscribedChannels()) {
                is ParseFetchSubscribedChannelsResult.Success ->
                    call.resolve(JSObject().put(KEY_CHANNELS, result.channels))

                is ParseFetchSubscribedChannelsResult.Error -> call.reject(result.message)
            }
        }
    }

    /**
     * Asks for the notification permission unless it is granted; resolves without waiting for
     * the answer.
     */
    @PluginMethod
    fun registerForNotifications(call: PluginCall) {
        bridge.executeOnMainThread {
            presenter.registerForNotifications(permissionRequester)
            call.resolve()
        }
    }

    @PluginMethod
    fun markReadyForNotifications(call: PluginCall) {
        bridge.executeOnMainThread {
            presenter.markReadyForNotifications()
            call.resolve()
        }
    }

    /**
     * Lets code outside the plugin pass intents that arrive after load, since load handles only
     * the launch intent.
     */
    fun handleNewIntent(intent: Intent) {
        presenter.handleNewIntent(intent)
    }

    override fun handleOnResume() {
        presenter.pluginResumed()
    }

    override fun handleOnPause() {
        presenter.pluginPaused()
    }

    /**
     * Sends the push data (a JSON string) to the page as the [EVENT_NOTIFICATION_OPENED] event.
     */
    override fun forward(parsePushData: String) {
        notifyListeners(EVENT_NOTIFICATION_OPENED, JSObject().put(KEY_DATA, parsePushData))
    }

    /**
     * Shared by subscribe and unsubscribe: Success resolves with no data, Error rejects with its
     * message.
     */
    private fun resolve(call: PluginCall, result: ParseSubscriptionResult) {
        when (result) {
            is ParseSubscriptionResult.Success -> call.resolve()
            is ParseSubscriptionResult.Error -> call.reject(result.message)
        }
    }

    /**
     * PLUGIN_ID is public because getParsePlugin looks the plugin up on the bridge by it.
     */
    companion object {
        const val PLUGIN_ID = "FendatorParse"
        const val EVENT_NOTIFICATION_OPENED = "notificationOpened"

        private const val KEY_CHANNEL = "channel"
        private const val KEY_CHANNELS = "channels"
        private const val KEY_DATA = "data"
        private const val MISSING_CHANNEL = "Must provide a channel"
    }
}
