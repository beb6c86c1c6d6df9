package com.lanroZo

import android.content.Context
import com.fendator.capacitor.plugin.parse.FendatorParseConfig
import com.parse.Parse
import com.parse.ParseInstallation

/**
 * Sets Parse up with the server, app id and client key of [FendatorParseConfig] and saves the
 * installation.
 */
class ParseInitializer {
    fun initialize(context: Context) {
        Parse.initialize(
            Parse.Configuration.Builder(context)
                .server(FendatorParseConfig.serverUrl)
                .applicationId(FendatorParseConfig.appId)
                .clientKey(FendatorParseConfig.clientKey)
                .build()
        )
        ParseInstallation.getCurrentInstallation().saveInBackground()
    }
}
