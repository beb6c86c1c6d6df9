package com.fendator.capacitor.plugin.parse

import com.getcapacitor.Bridge

/**
 * The registered FendatorParse instance, or null when the plugin is not loaded.
 */
fun Bridge.getParsePlugin(): FendatorParse? =
    getPlugin(FendatorParse.PLUGIN_ID)?.instance as? FendatorParse
