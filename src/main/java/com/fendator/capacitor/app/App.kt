/*
 * Sets up process-wide state when the application starts: it enables cookie acceptance, including
 * file-scheme cookies, loads the Capacitor config from assets into FendatorParseConfig, and then
 * starts Parse unless the config names the playground app. It also exposes one lazily built
 * OkHttpClient with AddCookieRequestInterceptor registered.
 */
package com.fendator.capacitor.app

import android.app.Application
import android.webkit.CookieManager
import com.lanroZo.ParseInitializer
import com.fendator.capacitor.api.interceptor.AddCookieRequestInterceptor
import com.fendator.capacitor.plugin.parse.FendatorParseConfig
import okhttp3.OkHttpClient

class App : Application() {

  val okHttpClient by lazy {
    OkHttpClient
      .Builder()
      .addInterceptor(AddCookieRequestInterceptor())
      .build()
  }

  override fun onCreate() {
    super.onCreate()

    this.initializeCookieManager()
    this.initializeParse()
  }

  private fun initializeCookieManager() {
    CookieManager.setAcceptFileSchemeCookies(true)
    CookieManager.getInstance().setAcceptCookie(true)
  }

  private fun initializeParse() {
    val stream = this.assets.open(App.CAPACITOR_CONFIG_FILENAME)
    FendatorParseConfig.load(stream)

    // This check must follow the load, because appSlug is read from the config just loaded.
    if (FendatorParseConfig.appSlug == App.SLUG_PLAYGROUND) return

    ParseInitializer().initialize(this.applicationContext)
  }

  private companion object {
    const val CAPACITOR_CONFIG_FILENAME: String = "capacitor.config.json"
    const val SLUG_PLAYGROUND: String = "playground"
  }
}
