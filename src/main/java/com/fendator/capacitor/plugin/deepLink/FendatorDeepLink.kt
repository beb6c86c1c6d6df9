package com.fendator.capacitor.plugin.deepLink

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Registered so the web page finds the plugin; it offers no methods.
 */
@CapacitorPlugin(name = "FendatorDeepLink")
class FendatorDeepLink : Plugin()
