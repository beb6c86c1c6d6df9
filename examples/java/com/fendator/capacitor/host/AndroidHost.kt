package com.fendator.capacitor.host

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.media3.session.MediaSessionService
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.plugin.podcast.service.PodcastService
import com.fendator.capacitor.stubs.keystore.AndroidKeyStoreStandIn
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

/**
 * The Android host's part, played under Robolectric: sets what Robolectric lacks (the WebView
 * package, the AndroidKeyStore stand-in, trust in this machine's https test server), brings
 * MainActivity through its start, and talks to the bridge as the page's JavaScript does: each call
 * is a message posted to the "androidBridge" interface, each reply or event comes back as a script.
 */
object AndroidHost {

    /** Every script the bridge evaluated in the page, in order. */
    val scripts: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * Shared by every post in the process and never reset, so callback ids stay unique across
     * calls and tests; the first one is "1".
     */
    private val callbackIds = AtomicInteger()

    /**
     * Resolved once. The test server binds here and the certificate names "localhost", so the
     * https hostname check passes.
     */
    private val localhost: InetAddress = InetAddress.getByName("localhost")

    /**
     * One certificate for the whole run, made on first use: the trust set up in prepare and every
     * httpsServer must share it, or handshakes fail.
     */
    private val certificate: HeldCertificate by lazy {
        HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    }

    fun onScript(script: String) {
        scripts.add(script)
    }

    /** The podcast service, bound by the app as Android binds a media session service. */
    lateinit var podcastService: PodcastService

    /** Sets what Robolectric lacks; called before the activity is created. */
    fun prepare() {
        // Drops the earlier test's scripts, so replies() and messages() see only this launch's
        // messages.
        scripts.clear()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "130.0.6723.58"
        })
        AndroidKeyStoreStandIn.install()
        trustTestServer()
        bindPodcastService()
        forgetFileProviderRoots()
    }

    /** FileProvider keeps the app folders it resolved in a static cache, while each test gets new ones. */
    private fun forgetFileProviderRoots() {
        // Reads FileProvider's private static field by reflection; this throws
        // NoSuchFieldException if the field is absent. The map is cleared under its own lock.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>
        synchronized(cache) { cache.clear() }
    }

    private fun bindPodcastService() {
        // The previous test's service releases its media session, whose id must stay unique.
        if (::podcastService.isInitialized) podcastService.onDestroy()
        val application = RuntimeEnvironment.getApplication()
        // The intent carries the media session service action, so a bind with this intent resolves
        // to this instance.
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(application, PodcastService::class.java)
        podcastService = Robolectric.buildService(PodcastService::class.java, intent).create().get()
        // Makes bindService with this intent hand back this instance's binder instead of creating
        // a new service.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(application, PodcastService::class.java), podcastService.onBind(intent)
        )
    }

    /** Creates, starts and resumes MainActivity, as Android does on launch. */
    fun launch(): ActivityController<MainActivity> {
        // setup() runs create, start, post-create, resume and visible in order; idle() then runs
        // the main-looper work they queued.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    /** An https server on this machine whose certificate the app trusts. */
    fun httpsServer(): MockWebServer = MockWebServer().apply {
        // false: no client certificate is requested. Port 0 lets the system pick a free port.
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        start(localhost, 0)
    }

    /** Posts one call to the bridge as the page does and returns its callback id. */
    fun post(activity: MainActivity, pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val callbackId = callbackIds.incrementAndGet().toString()
        val message = JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options)
        // getJavascriptInterface returns a plain Object, so postMessage is found and called by
        // reflection. It runs on this thread.
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge")
        handler.javaClass.getMethod("postMessage", String::class.java).invoke(handler, message.toString())
        return callbackId
    }

    /** Posts a call and waits for its reply ({callbackId, success, data or error}). */
    fun call(activity: MainActivity, pluginId: String, methodName: String, options: JSONObject = JSONObject()): JSONObject? {
        val callbackId = post(activity, pluginId, methodName, options)
        // Null when no reply arrives within await's default 20 s.
        return await { replies(callbackId).firstOrNull() }
    }

    /** Registers a page listener for [eventName]; its events come back under the returned callback id. */
    fun listen(activity: MainActivity, pluginId: String, eventName: String): String {
        val callbackId = post(activity, pluginId, "addListener", JSONObject().put("eventName", eventName))
        // Runs the looper so the listener is registered before the caller waits for events. No
        // reply is awaited.
        idle()
        return callbackId
    }

    /** The bridge's replies to the page under [callbackId], in order. */
    fun replies(callbackId: String): List<JSONObject> = messages().filter { it.optString("callbackId") == callbackId }

    /** Every window.Capacitor.fromNative message sent to the page so far. */
    fun messages(): List<JSONObject> = synchronized(scripts) { scripts.toList() }
        .filter { it.startsWith(FROM_NATIVE) }
        .map { JSONObject(it.substring(FROM_NATIVE.length, it.length - 1)) }

    /** Runs the main looper until [condition] gives a value, for at most [timeoutMs]. */
    fun <T> await(timeoutMs: Long = 20_000, condition: () -> T?): T? {
        // A condition that gives null never ends the loop early, so await(500) { null } just runs
        // the looper for 0.5 s and returns null. The 10 ms sleep gives other threads time to post
        // work to the looper.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            idle()
            condition()?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Sets the JSSE trust store properties, the default SSLContext and HttpsURLConnection's
     * factory, so each way of opening a connection trusts the test certificate. These defaults
     * trust no other certificate afterwards.
     */
    private fun trustTestServer() {
        val handshake = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        val trustStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("localhost", certificate.certificate)
        }
        // The trustStore property takes a path, so the store is written to a temp file, which is
        // deleted when the JVM exits.
        val file = File.createTempFile("truststore", ".p12").apply { deleteOnExit() }
        file.outputStream().use { trustStore.store(it, PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, arrayOf(handshake.trustManager), null) })
        HttpsURLConnection.setDefaultSSLSocketFactory(handshake.sslSocketFactory())
    }

    /**
     * Messages arrive as scripts of the form window.Capacitor.fromNative(<json>). messages() cuts
     * off this prefix and the final ")" to parse the JSON.
     */
    private const val FROM_NATIVE = "window.Capacitor.fromNative("
    /**
     * Protects only the temporary trust store file.
     */
    private const val PASSWORD = "host"
}
