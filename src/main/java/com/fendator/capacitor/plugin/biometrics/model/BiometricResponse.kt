package com.fendator.capacitor.plugin.biometrics.model

/**
 * Outcome of a biometric prompt; [value] is what the authenticate call resolves with as
 * "response".
 */
enum class BiometricResponse(val value: String) {
    /**
     * Each value string is what the page receives. Renaming one changes what the web side sees.
     */
    Success("success"),

    /** The user dismissed the prompt, or the system canceled it. */
    Canceled("canceled"),

    /** Too many failed attempts; the sensor is locked for now or until a device unlock. */
    Lockout("lockout"),

    /** No usable sensor, or no biometrics enrolled on the device. */
    NotAvailable("notAvailable"),

    /** Any other error reported by the prompt. */
    Failed("failed")
}
