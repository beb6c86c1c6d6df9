/*
 * Exercises the push plugin under Robolectric. It checks that the installation id survives an app
 * restart, that channels subscribe and unsubscribe, and that a pushed alert becomes a system
 * notification. It also checks that an opened notification reaches the page only after it is
 * marked ready. push plays the push service by broadcasting a RECEIVE intent with the payload
 * JSON. The notification manager's shadow then shows what was posted. prepare resets the
 * visibility count and the alert history, because they outlive a single test; whether a push shows
 * while the app is visible depends on both and on the loaded config.
 */
package com.fendator.capacitor.plugin.parse

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.host.AndroidHost
import com.lanroZo.ParsePushNotificationPresenter
import com.lanroZo.VisibilityManager
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParsePushTest {

    /**
     * Getters, so each access reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun prepare() {
        AndroidHost.prepare()
        // Activities of earlier tests in this JVM stay resumed, and stacked alerts are process-wide.
        while (VisibilityManager.isVisible) VisibilityManager.countPaused()
        // Cleared so stacking starts with no earlier alerts.
        ParsePushNotificationPresenter.Companion.Data.alertHistory.clear()
    }

    private fun MainActivity.call(method: String, options: JSONObject = JSONObject()) =
        AndroidHost.call(this, FendatorParse.PLUGIN_ID, method, options)!!

    /**
     * Options for the channel calls.
     */
    private fun channel(name: String) = JSONObject().put("channel", name)

    /** Sends a push as the push service does. */
    private fun push(alert: String, id: String) {
        // A repeated alert with the same notificationID is dropped, as the duplicate test shows.
        val data = JSONObject().put("alert", alert).put("title", "T").put("notificationID", id)
        // setPackage makes the broadcast explicit to this app's receivers.
        app.sendBroadcast(
            Intent("com.parse.push.intent.RECEIVE").setPackage(app.packageName).putExtra("com.parse.Data", data.toString())
        )
        // Lets the receiver's work finish before the test reads notifications.
        AndroidHost.idle()
    }

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun channelsPushAndOpenedNotificationReachThePage() {
        val first = AndroidHost.launch()
        // The first activity is fully torn down, and the application's onCreate runs again; the
        // same id afterwards shows the id is kept across restarts.
        val id = first.get().call("getInstallationId").getJSONObject("data").getString("id")
        first.pause().stop().destroy()
        app.onCreate()
        val controller = AndroidHost.launch()
        val activity = controller.get()
        assertEquals(id, activity.call("getInstallationId").getJSONObject("data").getString("id"))

        assertTrue(activity.call("subscribeToChannel", channel("news")).getBoolean("success"))
        assertEquals("[\"news\"]", activity.call("getSubscribedChannels").getJSONObject("data").getJSONArray("channels").toString())
        assertTrue(activity.call("unsubscribeFromChannel", channel("news")).getBoolean("success"))
        assertEquals("[]", activity.call("getSubscribedChannels").getJSONObject("data").getJSONArray("channels").toString())

        // Returns a callback id whose replies collect the opened events.
        val events = AndroidHost.listen(activity, FendatorParse.PLUGIN_ID, FendatorParse.EVENT_NOTIFICATION_OPENED)
        // Pausing makes the app not visible, so the push is posted as a notification.
        controller.pause()
        push("Hi", "1")
        val notification = notifications.allNotifications.single()
        assertEquals("T", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Hi", notification.text())
        assertEquals("default", notification.channelId)

        // Opening starts MainActivity itself, not a receiver that would start it.
        assertTrue(shadowOf(notification.contentIntent).isActivity)
        notification.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        controller.newIntent(opened).resume()
        AndroidHost.idle()
        // Opening alone sends no event; it is held until the page calls markReadyForNotifications.
        assertTrue(AndroidHost.replies(events).isEmpty())

        activity.call("markReadyForNotifications")
        val data = AndroidHost.await { AndroidHost.replies(events).firstOrNull() }!!.getJSONObject("data")
        // The event's "data" is the push payload as a JSON string.
        assertEquals("Hi", JSONObject(data.getString("data")).getString("alert"))
    }

    @Test
    fun duplicatesAreDroppedAndPushesStackUntilDismissed() {
        // Launched then paused, so pushes are not hidden by visibility.
        AndroidHost.launch().pause()
        push("Hi", "1")
        push("Hi", "1")
        push("Ho", "2")
        // The duplicate "1" is dropped, so the stack under id 1 holds two lines.
        val stacked = notifications.getNotification(1)
        assertEquals(1, notifications.size())
        assertEquals("2 messages received", stacked.text())
        assertEquals(Notification.InboxStyle::class.java.name, stacked.extras.getString(Notification.EXTRA_TEMPLATE))
        assertArrayEquals(arrayOf("Hi", "Ho"), stacked.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() }.toTypedArray())

        // Dismissing clears the stack, so the next push shows alone with its own text.
        stacked.deleteIntent.send()
        AndroidHost.idle()
        push("Hey", "3")
        assertEquals("Hey", notifications.getNotification(1).text())
    }

    @Test
    fun pushesWhileVisibleShowOnlyWhenConfigured() {
        // A resumed activity is visible, so by default the push posts nothing.
        AndroidHost.launch()
        push("Hi", "1")
        assertEquals(0, notifications.size())

        val config = JSONObject(app.assets.open("capacitor.config.json").bufferedReader().use { it.readText() })
        // Turning on parse.android.showNotificationsWhileVisible and reloading the config lets
        // pushes show while visible.
        config.getJSONObject("parse").getJSONObject("android").put("showNotificationsWhileVisible", true)
        FendatorParseConfig.load(config.toString().byteInputStream())
        // Repeating id "1" still yields a notification here.
        push("Hi", "1")
        assertEquals(1, notifications.size())
    }

    @Test
    fun registerAsksForThePermissionOnlyWhenNotGranted() {
        val activity = AndroidHost.launch().get()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the permission already granted, registering asks for nothing.
        assertTrue(activity.call("registerForNotifications").getBoolean("success"))
        assertNull(shadowOf(activity).lastRequestedPermission)

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.call("registerForNotifications")
        // Once denied, registering requests POST_NOTIFICATIONS.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun channelCallsRejectAMissingChannel() {
        val activity = AndroidHost.launch().get()
        // Both channel calls reject options without a channel.
        listOf("subscribeToChannel", "unsubscribeFromChannel").forEach {
            assertEquals("Must provide a channel", activity.call(it).getJSONObject("error").getString("message"))
        }
    }
}
