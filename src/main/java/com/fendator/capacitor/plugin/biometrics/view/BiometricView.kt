package com.fendator.capacitor.plugin.biometrics.view

import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.biometrics.model.BiometricResponse
import com.fendator.capacitor.plugin.biometrics.presenter.BiometricsResponseInterface
import com.fendator.capacitor.util.system.StringManager

/**
 * Shows the system biometric prompt on an activity and hands its result to a listener.
 *
 * Must be created and shown on the UI thread.
 */
class BiometricView private constructor(
    private val activity: FragmentActivity,
    private val listener: BiometricsResponseInterface
) {

    /**
     * Shows the prompt with the block view's title and message. A failed match keeps the prompt
     * open; only success or an error that ends the prompt reaches the listener.
     */
    fun showBiometricDialog() {
        // This constructor delivers callbacks on the main thread. onAuthenticationFailed is not
        // overridden, so a non-matching attempt reaches no listener.
        val prompt = BiometricPrompt(
            activity,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    listener.onAuthenticated()
                }

                // errString is dropped; the listener gets only the mapped response.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    listener.onError(responseFor(errorCode))
                }
            }
        )

        // The negative button text is required here, because device credentials are not allowed;
        // build() throws without it. Pressing the button arrives as ERROR_NEGATIVE_BUTTON, which
        // maps to Canceled.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(StringManager.getString(activity, R.string.BiometricsBlockViewTitle))
            .setDescription(StringManager.getString(activity, R.string.BiometricsBlockViewMessage))
            .setNegativeButtonText(activity.getString(R.string.CloseButtonTitle))
            .build()

        prompt.authenticate(promptInfo)
    }

    /**
     * Any code not listed, e.g. ERROR_TIMEOUT or ERROR_NO_SPACE, maps to Failed.
     */
    private fun responseFor(errorCode: Int): BiometricResponse = when (errorCode) {
        BiometricPrompt.ERROR_NEGATIVE_BUTTON,
        BiometricPrompt.ERROR_USER_CANCELED,
        BiometricPrompt.ERROR_CANCELED -> BiometricResponse.Canceled

        // The temporary lockout and the permanent one are both reported as Lockout.
        BiometricPrompt.ERROR_LOCKOUT,
        BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> BiometricResponse.Lockout

        BiometricPrompt.ERROR_HW_NOT_PRESENT,
        BiometricPrompt.ERROR_HW_UNAVAILABLE,
        BiometricPrompt.ERROR_NO_BIOMETRICS -> BiometricResponse.NotAvailable

        else -> BiometricResponse.Failed
    }

    companion object {
        /**
         * @param activity The activity the prompt is shown on.
         * @param listener Receives the result of the prompt.
         */
        fun create(activity: FragmentActivity, listener: BiometricsResponseInterface) =
            BiometricView(activity, listener)
    }
}
