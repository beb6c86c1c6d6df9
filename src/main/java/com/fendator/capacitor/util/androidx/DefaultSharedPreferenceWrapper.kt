package com.fendator.capacitor.util.androidx

import android.content.Context
import android.content.SharedPreferences

/**
 * [PreferenceWrapper] on the app's default SharedPreferences file ("<package name>_preferences").
 */
class DefaultSharedPreferenceWrapper(context: Context) : PreferenceWrapper {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)

    override fun getBool(key: String, defaultValue: Boolean): Boolean =
        sharedPreferences.getBoolean(key, defaultValue)

    /**
     * Visible to reads at once; written to disk in the background.
     */
    override fun putBool(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }
}
