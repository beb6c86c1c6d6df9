package com.lanroZo.model

import com.fendator.capacitor.plugin.analytics.event.AnalyticsTrackActivityEvent

/**
 * The push notification status report.
 *
 * @property pushNotificationStatus 2 when notifications are enabled, 1 when they are disabled.
 * @property isRingerModeNormal Whether the phone rings normally (not silent or vibrate).
 * @property appUUID The app's Capacitor UUID.
 */
data class PushNotificationsAnalyticsModel(
    val pushNotificationStatus: Int,
    val isRingerModeNormal: Boolean,
    val appUUID: String
)

private const val PUSH_NOTIFICATIONS_STATUS_EVENT = "PUSH_NOTIFICATIONS_STATUS"

/**
 * The report as an activity event whose tracking data carries the three values under their
 * property names; it belongs to no page, so it has no url.
 */
fun PushNotificationsAnalyticsModel.toAnalyticsTrackActivityEvent() = AnalyticsTrackActivityEvent(
    eventName = PUSH_NOTIFICATIONS_STATUS_EVENT,
    trackingData = mapOf(
        "pushNotificationStatus" to pushNotificationStatus,
        "isRingerModeNormal" to isRingerModeNormal,
        "appUUID" to appUUID
    )
)
