package com.fendator.capacitor.plugin.analytics.event

/**
 * A single user action; sent to the web side as JSON with these field names.
 *
 * @property name What happened, e.g. "DOCUMENT_PREVIEWED".
 * @property contentId The content acted on, e.g. its url.
 * @property contentType The kind of content and action detail, e.g. "application/pdf: Saved".
 * @property scope Where the action happened, e.g. "App".
 */
data class AnalyticsSimpleEvent(
    val name: String,
    val contentId: String,
    val contentType: String,
    val scope: String
)
