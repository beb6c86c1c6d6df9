package com.fendator.capacitor.host

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's WebView keeps only the last script it was asked to evaluate; this one also hands
 * every script to [AndroidHost], which reads the bridge's replies and events from them.
 */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Recorded first, then passed on, so Robolectric's own handling (last script, callback)
        // stays as it was.
        AndroidHost.onScript(script)
        super.evaluateJavascript(script, callback)
    }
}
