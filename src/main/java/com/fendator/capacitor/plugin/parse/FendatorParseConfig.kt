package com.fendator.capacitor.plugin.parse

import org.json.JSONObject
import java.io.InputStream

/**
 * Push settings read from assets/capacitor.config.json at app start: the slug where
 * BackendUrlConfig reads it (plugins.FendatorApi.slug) and the "parse" object (serverUrl, appId,
 * clientKey, android: backgroundColor, updateNotifications, showNotificationsWhileVisible).
 */
object FendatorParseConfig {
    /**
     * Empty until load runs, so before that every getter returns its default: an empty string,
     * false, or white.
     */
    private var config = JSONObject()
    private val parse: JSONObject get() = config.optJSONObject("parse") ?: JSONObject()
    private val android: JSONObject get() = parse.optJSONObject("android") ?: JSONObject()

    fun load(stream: InputStream) {
        // Replaces the whole config. Malformed JSON throws before the assignment and keeps the
        // previous config. The reader is closed either way.
        config = JSONObject(stream.bufferedReader().use { it.readText() })
    }

    val appSlug: String
        get() = config.optJSONObject("plugins")?.optJSONObject("FendatorApi")?.optString("slug").orEmpty()
    val serverUrl: String get() = parse.optString("serverUrl")
    val appId: String get() = parse.optString("appId")
    val clientKey: String get() = parse.optString("clientKey")

    /** Stack every push into one notification (inbox style) until it is dismissed. */
    val isUpdateNotificationsEnabled: Boolean get() = android.optBoolean("updateNotifications")
    val showNotificationsWhileVisible: Boolean get() = android.optBoolean("showNotificationsWhileVisible")
    val notificationBackgroundColor: String get() = android.optString("backgroundColor", "#FFFFFF")
}
