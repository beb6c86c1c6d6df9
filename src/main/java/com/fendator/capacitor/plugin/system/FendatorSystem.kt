package com.fendator.capacitor.plugin.system

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.plugin.biometrics.FendatorBiometrics
import com.fendator.capacitor.util.androidx.DefaultSharedPreferenceWrapper
import com.fendator.capacitor.util.androidx.PreferenceWrapper

@CapacitorPlugin(
    name = "FendatorSystem",
    permissions = []
)
class FendatorSystem : Plugin() {

    var isPortraitDevice = false

    companion object {
        var screenDensity: Float? = null
        var statusBarHeight: Int? = null

        const val KEY_SCREENSHOT_ENABLED = "enable"
        const val PREF_DISABLE_SCREENSHOTS = "PREF_DISABLE_SCREENSHOTS"

        fun updateSecureFlag(activity: AppCompatActivity) {
            val context: Context = activity
            // Screenshots are blocked if either the stored preference asks for it or biometric
            // unlock is on, so turning screenshots back on has no effect while biometrics stay
            // enabled.
            val isScreenshotRestricted = getPreferenceWrapper(context).getBool(PREF_DISABLE_SCREENSHOTS, false)
            val isBiometricUnlockActivated = FendatorBiometrics.biometricsEnabled(context)

            // Window flags must be changed on the UI thread; the preference and biometrics state
            // are read first on the calling thread.
            activity.runOnUiThread {
                if (isScreenshotRestricted || isBiometricUnlockActivated) {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        }

        fun getPreferenceWrapper(context: Context): PreferenceWrapper = DefaultSharedPreferenceWrapper(context)
    }

    override fun load() {
        super.load()
        // Only activities that were locked to portrait at load time get their orientation toggled
        // later; any other requested orientation is left alone by allowAnyOrientation and
        // forcePortrait.
        isPortraitDevice = activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Enable or disable scrolling on webviews on touch events
     *
     * Only used by ios
     */
    @PluginMethod
    fun disableScrolling(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun openTelephoneUrl(call: PluginCall) {
        val url = call.getString("url")
        if (url == null) {
            call.reject("Must provide a url to open")
            return
        }
        // Only tel: URLs are accepted, so this method cannot be used to launch arbitrary schemes
        // through the dialer intent.
        if (!url.startsWith("tel:")) {
            call.reject("Must provide a telephone url")
            return
        }

        // The result reports whether either the dial intent or the fallback launch intent started,
        // not whether a call was placed.
        val isDialerLaunched = fireDialerIntent(url)

        val result = JSObject().put("completed", isDialerLaunched)
        call.resolve(result)
    }

    @PluginMethod
    fun allowAnyOrientation(call: PluginCall) {
        if (isPortraitDevice) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
        call.resolve()
    }

    @PluginMethod
    fun forcePortrait(call: PluginCall) {
        if (isPortraitDevice) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        call.resolve()
    }

    @PluginMethod
    fun getStatusBarInfo(call: PluginCall) {
        // The height is null until something assigns statusBarHeight; the call still resolves,
        // with a null height.
        val result = JSObject().put("height", statusBarHeight)
        call.resolve(result)
        // Once the status bar height is known, lay the web view out under the status bar
        if (statusBarHeight != null) {
            // Assumes the bridge activity is MainActivity; any other activity type throws a
            // ClassCastException here, after the call has already resolved.
            val activity: MainActivity = bridge.activity as MainActivity
            activity.runOnUiThread { activity.setLayoutFullscreen() }
        }
    }

    @PluginMethod
    fun updateStatusBarColor(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun setScreenshotsEnabled(call: PluginCall) {
        // A missing "enable" value counts as false, so screenshots get disabled.
        val enableScreenshots = call.getBoolean(KEY_SCREENSHOT_ENABLED) ?: false

        // The preference stores the inverse: true means screenshots are disabled.
        getPreferenceWrapper(activity).putBool(PREF_DISABLE_SCREENSHOTS, !enableScreenshots)
        updateSecureFlag(activity)

        call.resolve()
    }

    /**
     * Fires an intent that displays the number in a dialer
     *
     * If there exists a dialer that is installed, it'll be displayed. If the
     * device doesn't have a dialer installed, the method will try to find a
     * fallback dialer that can be fired off. If no fallback dialer is present,
     * the method will return false
     *
     * @param url String url with tel: format. Ex. tel:555-0100
     * @return Whether a dialer is present to display the number.
     */
    fun fireDialerIntent(url: String): Boolean {
        val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
        return try {
            fireIntentFromActivity(dialIntent)
            true
        } catch (ex: Exception) {
            // Any failure to start the dial intent, for example ActivityNotFoundException when no
            // dialer is installed, falls through to the fallback path instead of propagating.
            fireFallbackIntent(url)
        }
    }

    /**
     * Fires an intent from the stored activity
     *
     * Uncaught errors should be caught by callers
     *
     * @param intent The activities intent to fire
     */
    fun fireIntentFromActivity(intent: Intent?) {
        activity.startActivity(intent)
    }

    /**
     * Finds and fires a fallback intent if possible
     *
     * Only use if the default intent fails. Launch intent of the default
     * package to fire intents that the current default intent can't launch
     * gracefully, but other intents can.
     *
     * @param url String url with the proto:// format to use on the fallback
     *            app to fire the intent.
     */
    fun fireFallbackIntent(url: String): Boolean {
        // The tel: URL is passed as a package name, so the lookup returns null unless a package
        // with that exact name exists; a null intent then makes startActivity throw and this
        // returns false.
        val fallbackIntent = getLaunchIntentForPackage(url)
        return try {
            fireIntentFromActivity(fallbackIntent)
            true
        } catch (ex: Exception) {
            false
        }
    }

    /**
     * Gets the default launching intent for a specific package name.
     *
     * @param url The package name to get the launch intent for
     * @return The launch intent or null if no suitable intent was found.
     */
    fun getLaunchIntentForPackage(url: String): Intent? {
        val fallbackIntent = activity.packageManager.getLaunchIntentForPackage(url)
        // When a launch intent exists, the URL is attached as its data so the launched app
        // receives the number.
        fallbackIntent?.let { it.data = Uri.parse(url) }

        return fallbackIntent
    }

}
