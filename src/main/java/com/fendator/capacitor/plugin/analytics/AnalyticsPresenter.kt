/*
 * Forwards analytics events to the JavaScript side by serializing each one with Gson into a
 * JSObject and notifying the analytics plugin's listeners. Once the web layer reports that it is
 * ready, it builds a push-notification report from the device's notification and ringer settings
 * and sends it as an activity event. The analyticsInitialized flag links these steps: the report
 * is sent only after the flag turns true.
 */
package com.fendator.capacitor.plugin.analytics

import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.MutableLiveData
import com.getcapacitor.AppUUID
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.google.gson.Gson
import com.lanroZo.model.PushNotificationsAnalyticsModel
import com.lanroZo.model.toAnalyticsTrackActivityEvent
import com.fendator.capacitor.plugin.analytics.event.AnalyticsSimpleEvent
import com.fendator.capacitor.plugin.analytics.event.AnalyticsTrackActivityEvent
import com.fendator.capacitor.util.capacitor.getAnalyticsPlugin
import com.fendator.capacitor.util.system.SystemCallUtils
import org.json.JSONException

class AnalyticsPresenter(val bridge: Bridge) {

    private val gson: Gson by lazy { Gson() }
    private var analyticsInitialized: MutableLiveData<Boolean> = MutableLiveData(false)

    fun notifyReadyForMessages() {
        bridge.activity.runOnUiThread {
            // The activity is the lifecycle owner, so the report is sent only while the activity
            // is active; the initial false value fails the check, and only the true set below
            // triggers the report.
            analyticsInitialized.observe(bridge.activity) { initialized ->
                if (initialized) {
                    sendNotificationsAnalyticReport()
                }
            }
            analyticsInitialized.value = true
        }
    }

    fun trackSimpleEvent(simpleEvent: AnalyticsSimpleEvent) {
        Logger.info(
            "Analytics message (trackSimpleEvent): ${simpleEvent.name} " +
                "contentId: ${simpleEvent.contentId} contentType: " +
                "${simpleEvent.contentType} scope: ${simpleEvent.scope}"
        )
        bridge.getAnalyticsPlugin().notifyListeners(
            FendatorAnalytics.ANALYTICS_EVENT_SIMPLE,
            JSObject(gson.toJson(simpleEvent))
        )
    }

    /**
     * The declared JSONException can come from building a JSObject out of the Gson string.
     */
    @Throws(JSONException::class)
    fun trackActivity(trackingActivity: AnalyticsTrackActivityEvent) {
        val name = trackingActivity.eventName
        val contentId = trackingActivity.trackingData
        val scope = trackingActivity.url
        Logger.info("Analytics message (trackActivity): $name contentId: $contentId scope: $scope")
        bridge.getAnalyticsPlugin().notifyListeners(
            FendatorAnalytics.ANALYTICS_EVENT_ACTIVITY,
            JSObject(gson.toJson(trackingActivity))
        )
    }

    fun sendNotificationsAnalyticReport() {
        val notificationStatus = bridge.context.let {
            // Notification status is encoded as 2 when notifications are enabled and 1 otherwise.
            if (NotificationManagerCompat.from(it).areNotificationsEnabled()) { 2 } else { 1 }
        }
        val isRingerModeNormal = bridge.context
            .let {
                SystemCallUtils
                    .getPhoneRingerMode(context = it)
            }
            .let { it == 2 }
        val appUUID = AppUUID.getAppUUID(bridge.activity)
        val event = PushNotificationsAnalyticsModel(
            pushNotificationStatus = notificationStatus,
            isRingerModeNormal = isRingerModeNormal,
            appUUID = appUUID
        ).toAnalyticsTrackActivityEvent()
        // The report reaches JavaScript under the activity event name, not the simple one.
        trackActivity(event)
    }
}
