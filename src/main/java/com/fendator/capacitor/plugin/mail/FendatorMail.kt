package com.fendator.capacitor.plugin.mail

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Registered so the web page finds the plugin; it offers no methods.
 */
@CapacitorPlugin(name = "FendatorMail")
class FendatorMail : Plugin()
