package com.fendator.capacitor.util.dateFormatter

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Date formats shared across the app.
 */
object CommonDateFormatter {

    /**
     * Full date and time down to seconds, e.g. "20240131_235959", for file names; ASCII digits in
     * every locale. A new formatter on every access, as SimpleDateFormat is not thread-safe.
     */
    val longFormat: DateFormat
        get() = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
}
