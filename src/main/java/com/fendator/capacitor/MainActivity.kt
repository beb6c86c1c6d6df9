/*
 * Hosts the Capacitor web app in one activity and swaps its content view between the WebView and a
 * lock screen when biometrics are enabled. onCreate builds the lock view and registers plugins
 * before the bridge exists. onStart installs the web clients, fetches the biometrics plugin and
 * sets up edge-to-edge layout after the first layout pass. onResume installs a Coil image loader
 * and decides whether to lock, while onPause flushes cookies, locks the screen and records a
 * timestamp. The appIsBlocked flag links onPause and blockContentView, and biometricPlugin must be
 * assigned in onStart before onResume or the lock button uses it.
 */
package com.fendator.capacitor

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.CookieManager

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat

import coil.Coil
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.ImageDecoderDecoder
import coil.decode.SvgDecoder
import coil.memory.MemoryCache

import kotlin.math.roundToInt

import com.getcapacitor.BridgeActivity
import com.fendator.capacitor.app.App
import com.fendator.capacitor.app.AppWebChromeClient
import com.fendator.capacitor.plugin.analytics.FendatorAnalytics
import com.fendator.capacitor.plugin.biometrics.FendatorBiometrics
import com.fendator.capacitor.plugin.biometrics.view.BiometricView
import com.fendator.capacitor.plugin.chirper.FendatorChirper
import com.fendator.capacitor.plugin.deepLink.FendatorDeepLink
import com.fendator.capacitor.plugin.filePicker.FendatorFilePicker
import com.fendator.capacitor.plugin.imageGallery.FendatorImageGallery
import com.fendator.capacitor.plugin.kvStore.FendatorKVStore
import com.fendator.capacitor.plugin.kvStore.offlineResources.OfflineAwareWebViewClient
import com.fendator.capacitor.plugin.mail.FendatorMail
import com.fendator.capacitor.plugin.parse.FendatorParse
import com.fendator.capacitor.plugin.parse.getParsePlugin
import com.fendator.capacitor.plugin.passcode.FendatorPasscode
import com.fendator.capacitor.plugin.pdfViewer.FendatorPdfViewer
import com.fendator.capacitor.plugin.podcast.FendatorPodcast
import com.fendator.capacitor.plugin.system.FendatorSystem
import com.fendator.capacitor.plugin.tabs.FendatorTabs
import com.fendator.capacitor.util.androidx.DefaultSharedPreferenceWrapper
import com.fendator.capacitor.util.system.StringManager
import com.fendator.capacitor.util.system.ThemeUtils

class MainActivity : BridgeActivity() {
    private companion object {
        private const val TAG = "MainActivity"

        /**
         * Memory cache size percentage for Coil's ImageLoader
         */
        private const val MEMORY_CACHE_SIZE_PERCENTAGE = 0.2

        /**
         * Default splash screen fade-out duration
         */
        private const val DEFAULT_SPLASHSCREEN_FADEOUT_DURATION = 200L

        /**
         * Additional time buffer added to the configured splashscreen fade out duration
         */
        private const val TRANSPARENT_STATUS_EXTRA_WAIT_BUFFER = 100L

    }

    /**
     * Built once in onCreate and reused for every lock, so it is detached from any previous parent
     * before being shown again.
     */
    private lateinit var clBlock: ConstraintLayout

    /**
     * Guards against reinstalling the clients, because onStart runs again each time the activity
     * returns from being stopped.
     */
    private var didSetWebChromeClient = false

    /**
     * Changed only inside blockContentView, and only while biometrics are enabled, so it stays
     * false when they are off.
     */
    private var appIsBlocked = false

    /**
     * Assigned in onStart, which runs before onResume, so configureBlockView can use it; reading
     * it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var biometricPlugin: FendatorBiometrics

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so the orientation is fixed before the bridge and its
        // WebView are created.
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Plugins must be registered before super.onCreate, because BridgeActivity builds the
        // bridge from the registered list there.
        registerPlugin(FendatorBiometrics::class.java)

        clBlock = BlockView.init(
                activity = this,
                icon = AppCompatResources.getDrawable(this, R.drawable.ic_lock),
                title = StringManager.getString(this, R.string.BiometricsBlockViewTitle),
                description = StringManager.getString(this, R.string.BiometricsBlockViewMessage),
                buttonLabel = getString(R.string.BiometricsBlockViewButtonTitle),
                colorSet = ThemeUtils.getColorSet()
        ) {
            // Runs only when the lock screen button is tapped, by which time onStart has set
            // biometricPlugin.
            BiometricView.create(bridge.activity, biometricPlugin).showBiometricDialog()
        }

        registerPlugin(FendatorAnalytics::class.java)
        registerPlugin(FendatorTabs::class.java)
        registerPlugin(FendatorPasscode::class.java)
        registerPlugin(FendatorParse::class.java)
        registerPlugin(FendatorMail::class.java)
        registerPlugin(FendatorSystem::class.java)
        registerPlugin(FendatorFilePicker::class.java)
        registerPlugin(FendatorImageGallery::class.java)
        registerPlugin(FendatorDeepLink::class.java)
        registerPlugin(FendatorPdfViewer::class.java)
        registerPlugin(FendatorPodcast::class.java)
        registerPlugin(FendatorChirper::class.java)
        registerPlugin(FendatorKVStore::class.java)

        // Called last so the bridge it creates sees every plugin registered above.
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()

        setCustomWebChromeClient()

        // Looks the plugin up by its id and casts it; a different instance type would throw
        // ClassCastException.
        biometricPlugin = bridge.getPlugin(FendatorBiometrics.PLUGIN_ID).instance as FendatorBiometrics
        CookieManager.getInstance().setAcceptThirdPartyCookies(bridge.webView, true)

        calculateStatusBarHeight()
    }

    override fun onResume() {
        Log.v(TAG, "onResume")
        registerCoilImageLoader()

        configureBlockView()

        super.onResume()
    }

    override fun onPause() {
        Log.v(TAG, "onPause")

        // Writes in-memory cookies to persistent storage before the app goes to the background.
        CookieManager.getInstance().flush()

        if (FendatorBiometrics.biometricsEnabled(this)) {
            // When the screen is already locked, the timestamp is left unchanged, so it keeps the
            // moment the app was first left while unlocked.
            if (!appIsBlocked) {
                blockContentView(true)

                FendatorBiometrics.setTimeStamp(applicationContext)
            }
        }

        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Skipped when the bridge returns no Parse plugin.
        this.bridge.getParsePlugin()?.handleNewIntent(intent)
    }

    private fun setCustomWebChromeClient() {
        if (didSetWebChromeClient) {
            // don't override the custom WebChromeClient
            return
        }

        val webView = this.bridge.webView
        webView.webChromeClient = AppWebChromeClient(this.bridge)
        // Replaces the bridge's web view client at the same moment as the chrome client, under the
        // same one-time guard.
        this.bridge.webViewClient = OfflineAwareWebViewClient(this.bridge)

        didSetWebChromeClient = true
    }

    private fun calculateStatusBarHeight() {
        FendatorSystem.screenDensity = resources.displayMetrics.density
        val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
        // Converts pixels to dp, for example 72 px at density 3.0 gives 24.
        FendatorSystem.statusBarHeight = (resources.getDimensionPixelSize(statusBarHeightId) / resources.displayMetrics.density).roundToInt()
        val content = window.decorView as ViewGroup
        content.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Only needed once, after the first layout pass
                content.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Runs after the first layout pass because the content child used by
                // addWindowInsetListener exists only then.
                setLayoutFullscreen()
                addWindowInsetListener()
            }
        })
    }

    /**
     * With the two constants, the status bar turns transparent 200 + 100 = 300 ms after the layout
     * flags are set.
     */
    fun setLayoutFullscreen() {
        val flags: Int = window.decorView.systemUiVisibility

        // ORs into the existing flags so earlier settings are kept while content is drawn behind
        // the status bar.
        window.decorView.systemUiVisibility = flags or SYSTEM_UI_FLAG_LAYOUT_STABLE or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // Set the status bar transparent after the splash screen has faded out
        Handler(Looper.getMainLooper()).postDelayed(
                { setStatusBarTransparent() },
                DEFAULT_SPLASHSCREEN_FADEOUT_DURATION + TRANSPARENT_STATUS_EXTRA_WAIT_BUFFER)
    }

    private fun setStatusBarTransparent() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // Draw the status bar background ourselves with a translucent black
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The alpha byte 0x66 is 102 of 255, so roughly 40 percent opaque black.
        window.statusBarColor = Color.parseColor("#66000000")
    }

    internal fun addWindowInsetListener() {
        // Pads only the bottom of the first content child by the system inset; the top stays
        // unpadded so content still runs under the status bar.
        ViewCompat.setOnApplyWindowInsetsListener((findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)) { view, insets ->
            view.setPadding(0, 0, 0, insets.systemWindowInsetBottom)
            // Returning the insets unchanged lets child views still receive them.
            insets
        }
    }

    private fun configureBlockView() {
        Log.v(TAG, "configureBlockView")

        // The lock is shown and a prompt started only when biometrics are enabled and the timer
        // has elapsed; every other case shows the WebView.
        if (FendatorBiometrics.biometricsEnabled(applicationContext)) {
            if (FendatorBiometrics.biometricTimerElapsed(applicationContext)) {
                blockContentView(true)

                biometricPlugin.authenticate(null)
            } else {
                blockContentView(false)
            }
        } else {
            blockContentView(false)
        }

        // While biometrics are enabled, the screenshot-disabled preference is forced to true and
        // the secure flag reapplied; nothing here clears it when they are off.
        if (FendatorBiometrics.biometricsEnabled(applicationContext)) {
            DefaultSharedPreferenceWrapper(this).putBool(FendatorSystem.PREF_DISABLE_SCREENSHOTS, true)
            FendatorSystem.updateSecureFlag(this)
        }
    }


    fun blockContentView(block: Boolean) {
        Log.v(TAG, "blockContentView ($block)")

        // Does nothing when biometrics are disabled, so the WebView stays as the content view.
        if (FendatorBiometrics.biometricsEnabled(this)) {
            appIsBlocked = block
            val viewToShow: ViewGroup = if (block) {
                clBlock
            } else {
                bridge.webView
            }

            // A view may have only one parent, and setContentView throws IllegalStateException if
            // it is still attached elsewhere.
            viewToShow.parent?.run {
                // Remove parent if exists to avoid crash
                (this as ViewGroup).removeView(viewToShow)
            }

            setContentView(viewToShow)
        }
    }

    @Suppress("deprecation")
    private fun registerCoilImageLoader() {
        // Rebuilt and installed as Coil's global loader on every resume, replacing the previous
        // one.
        val imageLoader = ImageLoader.Builder(this)
                .components(
                        ComponentRegistry.Builder()
                                // Decoders for animated images and SVG images
                                .add(ImageDecoderDecoder.Factory())
                                .add(SvgDecoder.Factory())
                                .build()
                )
                .memoryCache {
                    // A value of 0.2 caps the memory cache at 20 percent of the memory Coil
                    // considers available to the app.
                    MemoryCache.Builder(this)
                            .maxSizePercent(MEMORY_CACHE_SIZE_PERCENTAGE)
                            .build()
                }
                .okHttpClient((application as App).okHttpClient)
                .crossfade(true)
                .build()

        Coil.setImageLoader(imageLoader)
    }

}
