package com.fendator.capacitor.plugin

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin

/**
 * A Capacitor plugin whose listeners can be notified from outside the plugin, e.g. by its
 * presenter.
 */
open class FendatorPlugin : Plugin() {

    /**
     * Sends [data] to every listener the web side registered for [eventName].
     */
    public override fun notifyListeners(eventName: String, data: JSObject) {
        // Only widens Plugin's protected method to public; the sending itself is unchanged.
        super.notifyListeners(eventName, data)
    }
}
