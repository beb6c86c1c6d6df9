package com.fendator.capacitor.util.capacitor

import com.getcapacitor.Bridge

/**
 * Url prefix for a Capacitor offline resource.
 */
val Bridge.offlineUrlPrefix: String
    get() = "$localUrl/_capacitor_file_"
