/*
 * Capacitor plugin through which the web layer signals readiness for analytics messages; its
 * constants name the two events that AnalyticsPresenter sends to JavaScript listeners.
 */
package com.fendator.capacitor.plugin.analytics

import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.plugin.FendatorPlugin

@CapacitorPlugin(name = "FendatorAnalytics")
class FendatorAnalytics : FendatorPlugin() {

    /**
     * It is created on first use, so bridge is read then rather than at construction.
     */
    val presenter: AnalyticsPresenter by lazy { AnalyticsPresenter(bridge) }

    @PluginMethod()
    fun notifyReadyForMessages(call: PluginCall) {
        presenter.notifyReadyForMessages()
        call.resolve()
    }

    companion object {
        const val ANALYTICS_EVENT_SIMPLE = "analyticsTrackSimpleEvent"
        const val ANALYTICS_EVENT_ACTIVITY = "analyticsTrackActivity"
    }
}
