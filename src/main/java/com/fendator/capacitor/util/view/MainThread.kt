package com.fendator.capacitor.util.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Runs [block] on the main thread: at once when already there, otherwise posted to the main
 * looper.
 */
fun onMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
    } else {
        Handler(Looper.getMainLooper()).post(block)
    }
}

/**
 * Posts [block] to the context's main thread executor; it always runs later, even when called on
 * the main thread.
 */
fun executeOnMainThread(context: Context, block: () -> Unit) {
    ContextCompat.getMainExecutor(context).execute(block)
}
