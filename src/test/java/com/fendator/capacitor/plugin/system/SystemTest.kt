/*
 * Checks the system plugin's calls against a launched activity under Robolectric: dial intents,
 * requested orientation, status bar height, the secure window flag, and calls that only need to
 * report success. Each test launches a fresh activity through AndroidHost. Two tests set resource
 * qualifiers for density or smallest width, and those settings change the expected results.
 */
package com.fendator.capacitor.plugin.system

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.WindowManager
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.host.AndroidHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SystemTest {

    private fun launch(): MainActivity {
        AndroidHost.prepare()
        return AndroidHost.launch().get()
    }

    /**
     * The !! fails the test at once if AndroidHost returns no reply for the call.
     */
    private fun MainActivity.call(method: String, options: JSONObject = JSONObject()) =
        AndroidHost.call(this, "FendatorSystem", method, options)!!

    /**
     * Infix and binds tighter than !=, so this reads (flags and FLAG_SECURE) != 0.
     */
    private fun MainActivity.isSecure() = window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    @Config(qualifiers = "xxhdpi")
    fun systemCallsActOnTheActivity() {
        val activity = launch()

        val dial = activity.call("openTelephoneUrl", JSONObject().put("url", "tel:555-0100"))
        assertTrue(dial.getJSONObject("data").getBoolean("completed"))
        // Robolectric records started activities instead of running them; the dial intent is read
        // back from that record.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals("tel:555-0100", intent.dataString)

        // With the default qualifiers, the activity starts out locked to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        activity.call("allowAnyOrientation")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
        activity.call("forcePortrait")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        // xxhdpi: 24 dp is 72 px.
        assertEquals(24, activity.call("getStatusBarInfo").getJSONObject("data").getInt("height"))

        activity.call("setScreenshotsEnabled", JSONObject().put("enable", false))
        assertTrue(activity.isSecure())
        activity.call("setScreenshotsEnabled", JSONObject().put("enable", true))
        assertFalse(activity.isSecure())

        // These two calls are only checked for a success reply.
        listOf("disableScrolling", "updateStatusBarColor").forEach { assertTrue(activity.call(it).getBoolean("success")) }
    }

    @Test
    fun openTelephoneUrlRejectsMissingAndNonTelephoneUrls() {
        val activity = launch()
        val missing = activity.call("openTelephoneUrl")
        assertEquals("Must provide a url to open", missing.getJSONObject("error").getString("message"))
        val web = activity.call("openTelephoneUrl", JSONObject().put("url", "https://x"))
        assertEquals("Must provide a telephone url", web.getJSONObject("error").getString("message"))
        // Neither rejected url leads to a started activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun screenshotsStayBlockedWhileBiometricsAreOn() {
        val activity = launch()
        // With biometrics turned on, the later request to allow screenshots must leave FLAG_SECURE
        // set.
        AndroidHost.call(activity, "FendatorBiometrics", "enablePermission", JSONObject().put("enabled", true))
        activity.call("setScreenshotsEnabled", JSONObject().put("enable", true))
        assertTrue(activity.isSecure())
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun orientationIsLeftAloneWhenNotPortraitLocked() {
        val activity = launch()
        activity.call("allowAnyOrientation")
        // On a 600dp-wide screen the activity is not locked to portrait, so allowAnyOrientation
        // leaves it unspecified rather than switching to SENSOR.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }
}
