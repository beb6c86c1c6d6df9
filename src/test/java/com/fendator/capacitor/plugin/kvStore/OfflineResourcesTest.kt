/*
 * Checks the key-value store's handleAssets mode against an HTTPS mock server. setItem with
 * handleAssets downloads each linked file into offline_resources/<key> and rewrites the links in
 * the stored HTML to offline URLs. The bridge's WebViewClient then serves those URLs: a PDF opens
 * in the in-app viewer, and an encrypted image is returned decrypted. removeItem with handleAssets
 * deletes the folder. The dispatcher answers by path, so a test can ask for any file name.
 */
package com.fendator.capacitor.plugin.kvStore

import android.net.Uri
import android.webkit.WebResourceRequest
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.host.AndroidHost
import com.fendator.capacitor.util.capacitor.offlineUrlPrefix
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OfflineResourcesTest {

    private val png = "png bytes".toByteArray()
    private val pdf = "%PDF-1.4 bytes".toByteArray()

    private lateinit var activity: MainActivity
    private lateinit var server: MockWebServer

    @Before
    fun start() {
        AndroidHost.prepare()
        activity = AndroidHost.launch().get()
        server = AndroidHost.httpsServer()
        // HTTP/1.1 keeps requests on one connection one after another, so
        // RecordedRequest.sequenceNumber shows whether a connection was reused.
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            // /missing.png gets a 404; any other .png gets the PNG bytes, and every other path
            // gets the PDF bytes.
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/missing.png") MockResponse().setResponseCode(404).setBody("missing")
                else MockResponse().setBody(Buffer().write(if (request.path!!.endsWith(".png")) png else pdf))
        }
    }

    @After
    fun stop() {
        server.shutdown()
    }

    private fun call(method: String, options: JSONObject) = AndroidHost.call(activity, "FendatorKVStore", method, options)!!

    /** Stores a page linking an image and a PDF; returns the stored value and the page's folder. */
    private fun storePage(key: String, encrypt: Boolean): Pair<String, File> {
        // One image and one PDF link, both on the mock server.
        val page = """<img src="${server.url("/a.png")}"><a href="${server.url("/b.pdf")}">doc</a>"""
        val options = JSONObject().put("key", key).put("value", page).put("handleAssets", true).put("encrypt", encrypt)
        assertTrue(call("setItem", options).getBoolean("success"))
        val value = call("getItem", JSONObject().put("key", key)).getJSONObject("data").getString("value")
        // The assets folder is named after the key.
        return value to File(activity.filesDir, "offline_resources/$key")
    }

    private fun offlineUrl(file: File) = activity.bridge.offlineUrlPrefix + file.absolutePath

    /**
     * A plain GET that is neither main-frame nor redirect, enough for shouldInterceptRequest.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun handleAssetsStoresFilesRewritesLinksAndRemovesThem() {
        val (value, folder) = storePage("page", encrypt = false)

        // Sorting by extension puts the pdf first and the png second, which the index checks below
        // rely on.
        val files = folder.listFiles()!!.sortedBy { it.extension }
        assertEquals(listOf("pdf", "png"), files.map { it.extension })
        assertArrayEquals(pdf, files[0].readBytes())
        assertArrayEquals(png, files[1].readBytes())
        assertEquals("""<img src="${offlineUrl(files[1])}"><a href="${offlineUrl(files[0])}">doc</a>""", value)

        // A PDF link requested by the page goes to the in-app viewer.
        assertNull(ShadowDialog.getLatestDialog())
        // For the PDF link no response is returned; the viewer dialog appears only after idle runs
        // the posted work.
        assertNull(activity.bridge.webViewClient.shouldInterceptRequest(activity.bridge.webView, request(offlineUrl(files[0]))))
        AndroidHost.idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        assertTrue(call("removeItem", JSONObject().put("key", "page").put("handleAssets", true)).getBoolean("success"))
        // Removing with handleAssets deletes the key's whole folder.
        assertFalse(folder.exists())

        // A missing file's answer is closed, so the next file comes over the same connection.
        val page = """<img src="${server.url("/missing.png")}"><img src="${server.url("/a.png")}">"""
        assertTrue(call("setItem", JSONObject().put("key", "other").put("value", page).put("handleAssets", true)).getBoolean("success"))
        // The zero timeout drains every recorded request without waiting, and last() keeps the
        // final one.
        val last = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.last()
        assertEquals("/a.png", last.path)
        // A sequence number above 0 means /a.png reused the connection that carried the 404.
        assertTrue(last.sequenceNumber > 0)
    }

    @Test
    fun encryptedAssetsAreServedDecrypted() {
        val (value, folder) = storePage("secret", encrypt = true)

        // Encrypted assets get "_encrypted" before the extension, and their bytes differ from the
        // download.
        val image = folder.listFiles()!!.single { it.name.endsWith("_encrypted.png") }
        assertFalse(image.readBytes().contentEquals(png))
        assertTrue(value.contains(offlineUrl(image)))

        // The interceptor returns the decrypted bytes, with the type taken from the .png name.
        val response = activity.bridge.webViewClient.shouldInterceptRequest(activity.bridge.webView, request(offlineUrl(image)))!!
        assertEquals("image/png", response.mimeType)
        assertArrayEquals(png, response.data.readBytes())
    }
}
