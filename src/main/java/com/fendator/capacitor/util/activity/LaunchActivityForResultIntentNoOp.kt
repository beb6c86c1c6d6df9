/*
 * Callable object that accepts any Intent and does nothing with it.
 */
package com.fendator.capacitor.util.activity

import android.content.Intent

object LaunchActivityForResultIntentNoOp : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        // no-op
    }
}
