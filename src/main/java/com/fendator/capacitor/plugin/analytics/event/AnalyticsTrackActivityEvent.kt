package com.fendator.capacitor.plugin.analytics.event

/**
 * An activity report; sent to the web side as JSON with these field names.
 *
 * @property eventName What is reported.
 * @property trackingData The reported values by name.
 * @property url The page the report belongs to; null (left out of the JSON) when it belongs to
 * none.
 */
data class AnalyticsTrackActivityEvent(
    val eventName: String,
    val trackingData: Map<String, Any>,
    val url: String? = null
)
