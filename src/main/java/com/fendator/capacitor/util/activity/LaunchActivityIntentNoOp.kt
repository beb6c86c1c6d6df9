/*
 * Stateless singleton of type (Intent) -> Unit whose invocation discards the intent.
 */
package com.fendator.capacitor.util.activity

import android.content.Intent

object LaunchActivityIntentNoOp : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        // no-op
    }
}
