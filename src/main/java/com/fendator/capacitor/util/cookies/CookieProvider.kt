package com.fendator.capacitor.util.cookies

import android.webkit.CookieManager

/**
 * Keeps the web session's backend cookies and the app's slug for native requests, which do not
 * share the WebView's cookie store.
 */
object CookieProvider {

    /**
     * The backend's cookies as a Cookie header value ("a=1; b=2"); empty until loaded.
     */
    @Volatile
    var cookies: String = ""
        private set

    /**
     * The app's slug on the backend; empty until loaded.
     */
    @Volatile
    var slug: String = ""
        private set

    /**
     * Reads the WebView's current cookies for [backendUrl] and keeps them, with [slug], replacing
     * what was kept before.
     */
    fun loadCookies(backendUrl: String, slug: String) {
        this.cookies = CookieManager.getInstance().getCookie(backendUrl) ?: ""
        this.slug = slug
    }
}
