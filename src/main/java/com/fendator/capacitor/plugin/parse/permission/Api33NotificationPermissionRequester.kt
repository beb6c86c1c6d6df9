/*
 * Checks and requests the POST_NOTIFICATIONS runtime permission for one activity through the
 * Activity Result API. The grant result is ignored, so callers must call isPermissionGranted again
 * to learn the outcome.
 */
package com.fendator.capacitor.plugin.parse.permission

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

internal class Api33NotificationPermissionRequester(val activity: AppCompatActivity) :
    NotificationPermissionRequester {
    private val requestPermissionLauncher: ActivityResultLauncher<String>

    /**
     * Registration happens at construction because AndroidX requires it before the activity
     * reaches STARTED, so creating this object later throws.
     */
    init {
        requestPermissionLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted -> }
    }

    override fun isPermissionGranted(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun firePermissionRequest() {
        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
