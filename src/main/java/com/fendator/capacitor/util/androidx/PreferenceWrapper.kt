package com.fendator.capacitor.util.androidx

/**
 * Reads and writes persisted key-value settings.
 */
interface PreferenceWrapper {

    /**
     * Returns the boolean stored under [key], or [defaultValue] when none is stored.
     */
    fun getBool(key: String, defaultValue: Boolean): Boolean

    /**
     * Stores [value] under [key].
     */
    fun putBool(key: String, value: Boolean)
}
