package com.fendator.capacitor.util.capacitor

import com.getcapacitor.Bridge
import com.fendator.capacitor.plugin.analytics.FendatorAnalytics

/**
 * The bridge's registered FendatorAnalytics plugin instance.
 */
fun Bridge.getAnalyticsPlugin(): FendatorAnalytics =
    getPlugin("FendatorAnalytics").instance as FendatorAnalytics
