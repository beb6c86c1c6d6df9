/*
 * Loads cookies for a backend URL and slug, taken from the passed API config or else from one
 * built from the bridge config.
 */
package com.fendator.capacitor.util.cookies

import com.getcapacitor.Bridge
import com.fendator.capacitor.api.BackendUrlConfig
import com.fendator.capacitor.api.BaseApiConfig

fun Bridge.loadCookies(apiConfig: BaseApiConfig? = null) {
  val config = apiConfig ?: BackendUrlConfig(this.config)
  CookieProvider.loadCookies(
    config.backendUrl,
    config.slug
  )
}
