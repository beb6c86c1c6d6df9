package com.fendator.capacitor.plugin.passcode

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Registered so the web page finds the plugin; it offers no methods.
 */
@CapacitorPlugin(name = "FendatorPasscode")
class FendatorPasscode : Plugin()
