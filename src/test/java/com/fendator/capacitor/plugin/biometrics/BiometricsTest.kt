package com.fendator.capacitor.plugin.biometrics

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.hardware.biometrics.BiometricPrompt
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.R
import com.fendator.capacitor.host.AndroidHost
import com.fendator.capacitor.util.system.ThemeUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BiometricsTest {

    private lateinit var controller: ActivityController<MainActivity>
    private val activity: MainActivity get() = controller.get()

    @Before
    fun launch() {
        AndroidHost.prepare()
        controller = AndroidHost.launch()
    }

    private fun call(method: String, options: JSONObject = JSONObject()) =
        AndroidHost.call(activity, FendatorBiometrics.PLUGIN_ID, method, options)!!

    private fun content(): View = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    private fun awaitPrompt() = assertNotNull(AndroidHost.await { ShadowBiometricPrompt.getCurrentPrompt() })

    private fun awaitResponse(callbackId: String) =
        AndroidHost.await { AndroidHost.replies(callbackId).firstOrNull() }!!.getJSONObject("data").getString("response")

    @Test
    fun lockBlocksOnPauseAndPromptsOnResumeAfter30Seconds() {
        assertTrue(call("enablePermission", JSONObject().put("enabled", true)).getBoolean("success"))
        assertTrue(call("isBiometricsEnabled").getJSONObject("data").getBoolean("response"))

        controller.pause()
        val block = content() as ViewGroup
        val colors = ThemeUtils.getColorSet()
        assertEquals(
            listOf(R.string.BiometricsBlockViewTitle, R.string.BiometricsBlockViewMessage, R.string.BiometricsBlockViewButtonTitle)
                .map { activity.getString(it) },
            block.children.filterIsInstance<TextView>().map { it.text.toString() }.toList()
        )
        assertNotNull((block.getChildAt(0) as ImageView).drawable)
        assertEquals(colors.background, (block.background as ColorDrawable).color)
        val button = block.children.filterIsInstance<Button>().single()
        assertEquals(colors.textOnHighlight, button.currentTextColor)

        // Within 30 s: the web view comes back without a prompt.
        controller.resume()
        AndroidHost.idle()
        assertSame(activity.bridge.webView, content())
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        controller.pause()
        activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE).edit()
            .putLong(FendatorBiometrics.BIOMETRICS_TIMESTAMP, System.currentTimeMillis() - 31_000).commit()
        controller.resume()
        awaitPrompt()
        assertSame(block, content())

        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Canceled")
        AndroidHost.idle()
        assertSame(block, content())

        button.performClick()
        awaitPrompt()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertNotNull(AndroidHost.await { content().takeIf { it === activity.bridge.webView } })
    }

    @Test
    fun authenticateResolvesTheOutcomeValue() {
        val success = AndroidHost.post(activity, FendatorBiometrics.PLUGIN_ID, "authenticate")
        awaitPrompt()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertEquals("success", awaitResponse(success))

        val lockout = AndroidHost.post(activity, FendatorBiometrics.PLUGIN_ID, "authenticate")
        awaitPrompt()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        assertEquals("lockout", awaitResponse(lockout))
    }

    @Test
    fun deviceSupportsBiometricsAnswersFromTheFeatures() {
        val packageManager = shadowOf(activity.packageManager)
        listOf(PackageManager.FEATURE_FINGERPRINT, PackageManager.FEATURE_IRIS, PackageManager.FEATURE_FACE)
            .forEach { packageManager.setSystemFeature(it, false) }
        val none = call("deviceSupportsBiometrics").getJSONObject("data")
        assertEquals(false, none.getBoolean("response"))
        assertEquals("N/A", none.getString("biometryType"))

        packageManager.setSystemFeature(PackageManager.FEATURE_FACE, true)
        val face = call("deviceSupportsBiometrics").getJSONObject("data")
        assertEquals(true, face.getBoolean("response"))
        assertEquals(activity.getString(R.string.biometryMethod), face.getString("biometryType"))
    }
}
