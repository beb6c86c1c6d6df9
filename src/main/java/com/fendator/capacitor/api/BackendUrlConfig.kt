package com.fendator.capacitor.api

import com.getcapacitor.CapConfig

/**
 * [BaseApiConfig] read from the Capacitor config, where it sits under
 * `"plugins": { "FendatorApi": { "backendUrl": "...", "slug": "..." } }`; a missing value reads as
 * an empty string.
 */
class BackendUrlConfig(capConfig: CapConfig) : BaseApiConfig {

    /**
     * Read once at construction. Later changes to the config are not seen.
     */
    private val pluginConfig = capConfig.getPluginConfiguration(PLUGIN_CONFIG_ID)

    override val backendUrl: String = pluginConfig.getString(KEY_BACKEND_URL, "")

    override val slug: String = pluginConfig.getString(KEY_SLUG, "")

    private companion object {
        // Must match the key under "plugins" in the Capacitor config.
        const val PLUGIN_CONFIG_ID = "FendatorApi"
        const val KEY_BACKEND_URL = "backendUrl"
        const val KEY_SLUG = "slug"
    }
}
