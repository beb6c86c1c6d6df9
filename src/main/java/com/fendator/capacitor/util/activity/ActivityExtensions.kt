package com.fendator.capacitor.util.activity

import android.app.Activity
import android.os.Build
import android.widget.Toast

/**
 * Shows [message] in a short toast; safe to call from any thread.
 */
fun Activity.toast(message: String) {
    runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
}

/**
 * True when the display has a cutout (notch) in the activity's window. Cutouts are reported from
 * Android 9 (API 28) on and only once the window is attached; before that this is false.
 */
fun Activity.deviceHasNotch(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
        window.decorView.rootWindowInsets?.displayCutout != null
