package com.fendator.capacitor.util.activity

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.fendator.capacitor.util.system.SystemCallUtils

/**
 * A class responsible for running jobs that require permission to write to external storage.
 *
 * It is
 * 1. first check if permission is granted already
 * 2. ask for permission
 * 3. react to permission result
 * This class assumes you use it to request exactly one permission at a time.
 */
class WritePermissionJobExecutor(val activity: AppCompatActivity) {
    companion object {
        const val WRITE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE
    }

    /**
     * Holds only the latest pending job; a second perform call before the result arrives replaces
     * the first.
     */
    private var onWritePermissionGranted: (() -> Unit)? = null

    // Only registered below SDK 29; from SDK 29 on no permission is requested.
    private val requestPermissionLauncher: ActivityResultLauncher<String>? =
        if (!SystemCallUtils.isMinSdk29()) {
            // Registration must happen while the activity is being constructed, so this executor
            // has to be created before the activity is started.
            activity.registerForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) { isGranted ->
                if (isGranted) {
                    // The stored job is not cleared, so a later grant result runs it again.
                    onWritePermissionGranted?.invoke()
                } else {
                    // Denial drops the job; it stays stored but does not run.
                    this.activity.toast("Permission not granted.")
                }
            }
        } else {
            null
        }

    /**
     * From SDK 29 on, writes go through MediaStore without this permission, so it always counts as
     * granted.
     */
    fun hasWritePermission(): Boolean {
        if (SystemCallUtils.isMinSdk29()) return true
        return ContextCompat.checkSelfPermission(
            activity,
            WRITE_PERMISSION,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun perform(jobUnit: () -> Unit) {
        // Runs the job synchronously on the caller's thread when permission is already held.
        if (hasWritePermission()) jobUnit.invoke() else {
            onWritePermissionGranted = jobUnit
            // The launcher is null only on SDK 29 and above, where hasWritePermission already
            // returned true.
            requestPermissionLauncher?.launch(WRITE_PERMISSION)
        }
    }
}
