/*
 * Capacitor plugin that lets the web layer check for biometric hardware, turn a biometrics flag on
 * or off in app-private preferences, and run an authentication dialog. authenticate keeps the
 * pending call in a field and shows the dialog on the UI thread. The dialog reports back through
 * onAuthenticated or onError, and each of these resolves that stored call once and then clears it.
 * Companion helpers also store a timestamp and a 30-second window in the same preferences, so
 * callers can test whether the window has passed.
 */
package com.fendator.capacitor.plugin.biometrics

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.biometrics.model.BiometricResponse
import com.fendator.capacitor.plugin.biometrics.presenter.BiometricsResponseInterface
import com.fendator.capacitor.plugin.biometrics.view.BiometricView
import com.fendator.capacitor.util.system.SystemCallUtils
import java.util.Date
import kotlin.time.Duration.Companion.seconds

@CapacitorPlugin(
    name = FendatorBiometrics.PLUGIN_ID,
    permissions = [
        Permission(
            alias = "biometrics",
            strings = [Manifest.permission.USE_BIOMETRIC]
        )
    ]
)
class FendatorBiometrics : Plugin(), BiometricsResponseInterface {
    /**
     * Only one pending call is kept. A second authenticate before a callback replaces it, so only
     * the latest caller gets an answer.
     */
    private var call: PluginCall? = null

    @PluginMethod()
    fun deviceSupportsBiometrics(call: PluginCall) {
        val packageManager = context.packageManager
        val fingerprints = packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
        // Iris and face features are only queried when SystemCallUtils reports SDK 29 or higher.
        // On older devices only fingerprint hardware counts.
        val irisScanner =
            if (SystemCallUtils.isMinSdk29()) packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS) else false
        val faceDetection =
            if (SystemCallUtils.isMinSdk29()) packageManager.hasSystemFeature(PackageManager.FEATURE_FACE) else false

        // biometryType comes from a string resource, not from whichever sensor was actually found.
        if (!fingerprints && !irisScanner && !faceDetection) {
            call.resolve(JSObject().put("response", false).put("biometryType", "N/A"))
        } else {
            call.resolve(
                JSObject().put("response", true)
                    .put("biometryType", context.getString(R.string.biometryMethod))
            )
        }
    }

    @PluginMethod()
    fun isBiometricsEnabled(call: PluginCall) {
        call.resolve(JSObject().put("response", biometricsEnabled(bridge.activity.applicationContext)))
    }

    @PluginMethod()
    fun enablePermission(call: PluginCall) {
        // A missing "enabled" argument is treated as false, which disables biometrics.
        enableBiometrics(bridge.activity.applicationContext, call.getBoolean("enabled") ?: false)
        call.resolve()
    }

    @PluginMethod
    fun authenticate(call: PluginCall?) {
        Log.v(TAG, "authenticate")
        this.call = call
        activity.runOnUiThread {
            BiometricView.create(bridge.activity, this)
                .showBiometricDialog()
        }
    }

    override fun onAuthenticated() {
        Log.v(TAG, "onAuthenticated")
        // The cast requires the hosting activity to be MainActivity. Its content is unblocked on
        // the UI thread.
        activity.runOnUiThread {
            (activity as MainActivity).blockContentView(false)
        }
        // The call is cleared after resolving, so a later callback finds null and resolves
        // nothing.
        call?.resolve(JSObject().put("response", BiometricResponse.Success.value))
        call = null
    }

    override fun onError(response: BiometricResponse) {
        Log.v(TAG, "onError")
        // Failures resolve rather than reject, so JavaScript must inspect the response value.
        call?.resolve(JSObject().put("response", response.value))
        call = null
    }


    companion object {
        const val PLUGIN_ID = "FendatorBiometrics"
        const val BIOMETRICS_ENABLED = "BIOMETRICS_ENABLED"

        private const val TAG = "Biometrics"

        const val BIOMETRICS_MAX_ELAPSED_TIME = "BIOMETRICS_MAX_ELAPSED_TIME"
        const val BIOMETRICS_TIMESTAMP = "BIOMETRICS_TIMESTAMP"


        fun biometricsEnabled(context: Context): Boolean {
            val sharedPreferences = getSharedPreferences(context)
            return sharedPreferences.getBoolean(BIOMETRICS_ENABLED, false)
        }

        fun enableBiometrics(context: Context, enabled: Boolean) {
            val editor = getSharedPreferences(context).edit()
            // Each enable or disable also resets the window to 30 seconds (30000 ms). Both apply
            // calls use the same editor.
            editor.putLong(BIOMETRICS_MAX_ELAPSED_TIME, 30L.seconds.inWholeMilliseconds)
                .apply()
            editor
                .putBoolean(BIOMETRICS_ENABLED, enabled)
                .apply()
        }

        fun setTimeStamp(context: Context) {
            val editor = getSharedPreferences(context).edit()
            editor.putLong(
                BIOMETRICS_TIMESTAMP,
                Date().time
            ).apply()

        }

        fun biometricTimerElapsed(context: Context): Boolean {
            val sharedPreferences = getSharedPreferences(context)
            // Returns true when now is later than timestamp plus window. For example, a timestamp
            // of 1,000,000 ms with a 30,000 ms window becomes true after 1,030,000. With neither
            // key stored, both default to 0, so it returns true.
            return Date().time > sharedPreferences.getLong(
                BIOMETRICS_TIMESTAMP,
                0
            ) + sharedPreferences.getLong(BIOMETRICS_MAX_ELAPSED_TIME, 0)
        }

        /**
         * Uses one private preferences file named after the package, shared by every helper here.
         */
        private fun getSharedPreferences(context: Context) = context
            .getSharedPreferences(
                context.packageName,
                Context.MODE_PRIVATE
            )
    }
}
