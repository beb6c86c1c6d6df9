package com.fendator.capacitor.plugin.biometrics.presenter

import com.fendator.capacitor.plugin.biometrics.model.BiometricResponse

/**
 * Receives the result of a biometric prompt.
 */
interface BiometricsResponseInterface {
    /**
     * Called once the user has been authenticated.
     */
    fun onAuthenticated()

    /**
     * Called when the prompt ends without authentication.
     *
     * @param response The reason the prompt ended.
     */
    fun onError(response: BiometricResponse)
}
