package com.fendator.capacitor.plugin.analytics

import android.app.NotificationManager
import android.media.AudioManager
import com.fendator.capacitor.host.AndroidHost
import com.getcapacitor.AppUUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    @Test
    fun readyForMessagesSendsThePushStatusReport() {
        AndroidHost.prepare()
        val activity = AndroidHost.launch().get()
        val events = AndroidHost.listen(activity, "FendatorAnalytics", FendatorAnalytics.ANALYTICS_EVENT_ACTIVITY)
        fun report(index: Int) = AndroidHost.await { AndroidHost.replies(events).getOrNull(index) }!!.getJSONObject("data")

        assertTrue(AndroidHost.call(activity, "FendatorAnalytics", "notifyReadyForMessages")!!.getBoolean("success"))
        val enabled = report(0)
        assertEquals("PUSH_NOTIFICATIONS_STATUS", enabled.getString("eventName"))
        val data = enabled.getJSONObject("trackingData")
        assertEquals(2, data.getInt("pushNotificationStatus"))
        assertTrue(data.getBoolean("isRingerModeNormal"))
        assertEquals(AppUUID.getAppUUID(activity), data.getString("appUUID"))

        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        activity.getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_SILENT
        AndroidHost.call(activity, "FendatorAnalytics", "notifyReadyForMessages")
        val disabled = report(1).getJSONObject("trackingData")
        assertEquals(1, disabled.getInt("pushNotificationStatus"))
        assertFalse(disabled.getBoolean("isRingerModeNormal"))
    }
}
