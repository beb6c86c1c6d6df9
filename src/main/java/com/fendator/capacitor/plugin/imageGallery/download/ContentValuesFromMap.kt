package com.fendator.capacitor.plugin.imageGallery.download

import android.content.ContentValues

/**
 * Puts every entry of [map] into these content values and returns them. Strings, ints and longs
 * keep their type; any other value is stored as its string form.
 */
fun ContentValues.fromMap(map: Map<String, Any?>): ContentValues {
    // A null value is stored as null under its key. Other types lose their type, e.g. true is
    // stored as "true" and 1.5 as "1.5".
    map.forEach { (key, value) ->
        when (value) {
            is String -> put(key, value)
            is Int -> put(key, value)
            is Long -> put(key, value)
            else -> put(key, value?.toString())
        }
    }
    return this
}
