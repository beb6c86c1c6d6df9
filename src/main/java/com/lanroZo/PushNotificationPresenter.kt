package com.lanroZo

import android.content.SharedPreferences
import org.json.JSONObject
import java.util.Random

/**
 * Turns incoming push data into a notification to show.
 */
interface PushNotificationPresenter {
    /** Called when the user dismisses the notification. */
    fun pushDismissed()

    /** Returns null when no notification is to be shown for this push. */
    fun createPushNotificationPayload(
        pushData: JSONObject?,
        appDisplayName: String,
        preferences: SharedPreferences?,
        random: Random
    ): PushNotificationViewModel?
}
