package com.lanroZo

import android.content.SharedPreferences
import android.graphics.Color

import androidx.core.app.NotificationCompat

import com.getcapacitor.Logger
import com.google.common.base.Joiner
import com.fendator.capacitor.plugin.parse.FendatorParseConfig

import java.util.ArrayList
import java.util.Random

import org.json.JSONObject

class ParsePushNotificationPresenter : PushNotificationPresenter {

    override fun pushDismissed() {
        // Clear alertHistory once the notification has been dismissed
        if (FendatorParseConfig.isUpdateNotificationsEnabled) {
            // alertHistory is process-wide state shared by every push, so clearing it here
            // restarts the stacked list after the user dismisses the notification.
            Data.alertHistory.clear()
        }
    }

    override fun createPushNotificationPayload(
        pushData: JSONObject?,
        appDisplayName: String,
        preferences: SharedPreferences?,
        random: Random
    ): PushNotificationViewModel? {

        // Returning null means no notification is shown for this push.
        if (VisibilityManager.isVisible && !FendatorParseConfig.showNotificationsWhileVisible) {
            return null
        }
        if (pushData == null) {
            return null
        }

        // A missing notificationID yields NOTIFICATION_ID_FALLBACK rather than an empty string, so
        // absence can be told apart from a real id.
        val notificationID = pushData.optString(NOTIFICATION_ID, NOTIFICATION_ID_FALLBACK)
        // The fallback id is turned into null so payloads without a notificationID skip duplicate
        // tracking instead of all sharing one id and being dropped as repeats after the first.
        if (checkDuplicate(notificationID.takeIf { it != NOTIFICATION_ID_FALLBACK }, preferences)) {
            return null
        }

        // At least an alert or title will get displayed, otherwise we do not create the notification
        if (!pushData.has(PAYLOAD_KEY_ALERT) && !pushData.has(PAYLOAD_KEY_TITLE)) {
            return null
        }

        val alert = pushData.optString(PAYLOAD_KEY_ALERT, FALLBACK_ALERT)
        val title =
            pushData.optString(PAYLOAD_KEY_TITLE, appDisplayName) // For titles use either the provided one or the app name
        var style: NotificationCompat.Style = NotificationCompat.BigTextStyle().bigText(alert)

        // Accumulate stacked notifications into list
        var finalAlert = alert
        if (FendatorParseConfig.isUpdateNotificationsEnabled) {
            Data.alertHistory.add(alert)

            // A single alert keeps BigTextStyle; from the second alert on, all stored alerts are
            // listed and the body becomes a count, e.g. "3 messages received".
            if (Data.alertHistory.size > 1) {
                val inboxStyle = NotificationCompat.InboxStyle()
                val summary = "${Data.alertHistory.size} ${LogMessage.MESSAGES_RECEIVED}"
                finalAlert = summary
                inboxStyle.setSummaryText(summary)
                for (i in Data.alertHistory.indices) {
                    inboxStyle.addLine(Data.alertHistory[i])
                }
                style = inboxStyle
            }
        }

        // Color can be set via plugin configuration
        var color = try {
            // An unparsable configured color is logged and falls back to -1.
            Color.parseColor(FendatorParseConfig.notificationBackgroundColor)
        } catch (e: IllegalArgumentException) {
            Logger.error("${LogMessage.ERROR_BACKGROUND_COLOR}${e.message}")
            -1
        }

        // Two separate random request codes keep the content and delete pending intents from being
        // mistaken for one another.
        val contentIntentRequestCode = random.nextInt()
        val deleteIntentRequestCode = random.nextInt()
        // With updating notifications a fixed id lets each new push replace the previous one
        var notificationId = contentIntentRequestCode
        if (FendatorParseConfig.isUpdateNotificationsEnabled) {
            // A constant id makes each new push replace the earlier one, which matches the
            // accumulated alertHistory list shown inside it.
            notificationId = 1
        }
        return PushNotificationViewModel(
            notificationId = notificationId,
            title = title,
            finalAlert,
            color = color,
            style = style,
            contentIntentRequestCode = contentIntentRequestCode,
            deleteIntentRequestCode = deleteIntentRequestCode,
            channelId = DEFAULT_CHANNEL_ID,
            channelName = DEFAULT_CHANNEL_DESCRIPTION
        )
    }

    /**
     * Method to check if a certain notificationID is already in the last IDs in the shared preferences.
     * Can be used to detect a duplicates notification if the same notificationID has been already used
     * for a notification.
     */
    fun checkDuplicate(
        notificationId: String?,
        preferences: SharedPreferences?
    ): Boolean {
        // Both null cases report "not a duplicate", so the notification is still shown when
        // tracking is impossible.
        if (notificationId == null) {
            Logger.error(LogMessage.ERROR_MISSING_NOTIFICATION_ID)
            return false
        }
        if (preferences == null) {
            Logger.error(LogMessage.ERROR_INVALID_PREFS)
            return false
        }

        // Load existing notificationID strings from the preferences
        val existingIds = preferences
            .getString(RECENTS_ID, "")
            .orEmpty()
            .split(ID_SEPARATOR)
            .dropLastWhile { it.isEmpty() }
            .toMutableList()

        // Easy check first: has our newest notificationID been used?
        if (existingIds.contains(notificationId)) {
            Logger.warn("${LogMessage.WARN_DUPLICATE_ID}${notificationId}")
            return true
        }

        // Remove old entries, do not exceed PUSH_IDS_MAX_SIZE
        while (existingIds.size >= PUSH_IDS_MAX_SIZE) {
            existingIds.removeFirst()
        }

        // Add new notificationID to the existing ones
        existingIds.add(notificationId)

        // Store the modified notificationIDs back to the shared preferences
        storeIds(existingIds, preferences)
        return false
    }

    /**
     * Method to store an array of IDs to the shared preferences separated by a fixed separator
     *
     * @param ids Array of notificationIDs as string
     * @param preferences Shared preferences to store the string to.
     */
    fun storeIds(ids: List<String>, preferences: SharedPreferences) {
        val editor = preferences.edit()
        editor.putString(RECENTS_ID, Joiner.on(ID_SEPARATOR).join(ids))
        // commit writes synchronously, so the updated ids are stored before the next push is
        // checked.
        editor.commit()
    }

    companion object {
        const val FALLBACK_ALERT = "Notification received."
        const val RECENTS_ID: String = "recentNotificationIds"
        const val ID_SEPARATOR = ","
        const val PUSH_IDS_MAX_SIZE: Int = 10
        const val NOTIFICATION_ID_FALLBACK: String = "_FALLBACK_ID"

        const val PAYLOAD_KEY_ALERT = "alert"
        const val PAYLOAD_KEY_TITLE = "title"
        const val NOTIFICATION_ID = "notificationID"

        const val DEFAULT_CHANNEL_ID = "default"
        const val DEFAULT_CHANNEL_DESCRIPTION = "Default"

        object Data {
            val alertHistory: MutableList<String> = ArrayList()
        }

        object LogMessage {
            private const val LOG_PREFIX = "com.parse.push"
            const val ERROR_MISSING_NOTIFICATION_ID =
                LOG_PREFIX + " Received notification without notificationId"
            const val ERROR_INVALID_PREFS =
                LOG_PREFIX + " Unable to obtain SharedPreferences"
            const val WARN_DUPLICATE_ID =
                LOG_PREFIX + " Found duplicate notification, notificationID="
            const val MESSAGES_RECEIVED = "messages received"
            const val ERROR_BACKGROUND_COLOR = "Invalid color string for parse.android.backgroundColor: "
        }
    }
}
