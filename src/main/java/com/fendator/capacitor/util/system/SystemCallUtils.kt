package com.fendator.capacitor.util.system

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Environment

/**
 * Wraps SDK version checks and system values so callers read them in one place.
 */
object SystemCallUtils {

    /**
     * MediaStore relative path for saved downloads.
     */
    val downloadsDirectory: String = Environment.DIRECTORY_DOWNLOADS

    /**
     * True on Android 10 (API 29) and newer.
     */
    fun isMinSdk29(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * True on Android 11 (API 30) and newer.
     */
    fun isMinSdk30(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    /**
     * MediaStore relative path for saved pictures.
     */
    fun getPicturesDirectory(): String = Environment.DIRECTORY_PICTURES

    /**
     * The phone's ringer mode as AudioManager reports it: 0 silent, 1 vibrate, 2 normal.
     */
    fun getPhoneRingerMode(context: Context): Int =
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode
}
