package com.fendator.capacitor.util.system

/**
 * Single source of the current time, so stored timestamps, expiry checks and file names all read
 * the clock the same way.
 */
object TimeHelper {
    /**
     * The current time in milliseconds since the Unix epoch; read afresh on every access.
     */
    val now: Long
        get() = System.currentTimeMillis()
}
