/*
 * Reads a typed Parcelable from a Bundle, using the class-checked getter on API 33 and later.
 */
package com.fendator.capacitor.util.android

import android.os.Build
import android.os.Bundle
import android.os.Parcelable

inline fun <reified T : Parcelable> Bundle.parcelable(key: String): T? =
    if (Build.VERSION.SDK_INT >= 33) {
        getParcelable(key, T::class.java)
    } else {
        // Below API 33 the untyped getter is used, and the safe cast yields null on a type
        // mismatch.
        @Suppress("DEPRECATION")
        getParcelable(key) as? T
    }
