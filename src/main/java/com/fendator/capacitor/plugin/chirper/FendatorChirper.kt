package com.fendator.capacitor.plugin.chirper

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Registered so the web page finds the plugin; it offers no methods.
 */
@CapacitorPlugin(name = "FendatorChirper")
class FendatorChirper : Plugin()
