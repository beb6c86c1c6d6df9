package com.fendator.capacitor.util.system

import android.content.Context
import androidx.annotation.StringRes

/**
 * Looks up the app's localized strings.
 */
object StringManager {

    /**
     * Returns the string resource [id] in the context's current locale.
     */
    fun getString(context: Context, @StringRes id: Int): String = context.getString(id)
}
