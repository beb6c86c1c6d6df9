/*
 * Drives the PDF viewer plugin's launch call. The PDF is downloaded from an HTTPS mock server into
 * cache/shared_pdfs under its URL's file name. It is then either shown in an in-app dialog with a
 * PDFView and an overlay that saves to Downloads and shares, or handed to another app with a VIEW
 * intent. When no app resolves that intent, the in-app viewer opens instead. Offline URLs open
 * without a download, and plain http or a missing url is rejected. The view-walking helpers match
 * those of the gallery tests.
 */
package com.fendator.capacitor.plugin.pdfViewer

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.children
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.R
import com.fendator.capacitor.host.AndroidHost
import com.fendator.capacitor.plugin.analytics.FendatorAnalytics
import com.fendator.capacitor.plugin.filePicker.util.AndroidTemporaryFileProvider
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import com.fendator.capacitor.util.capacitor.offlineUrlPrefix
import com.github.barteksc.pdfviewer.PDFView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfViewerTest {

    private val pdf = "%PDF-1.4 document".toByteArray()

    private lateinit var activity: MainActivity
    private lateinit var server: MockWebServer

    @Before
    fun start() {
        AndroidHost.prepare()
        activity = AndroidHost.launch().get()
        server = AndroidHost.httpsServer()
        server.dispatcher = object : Dispatcher() {
            // Every request gets the same PDF bytes, whatever its path.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(pdf))
        }
    }

    @After
    fun stop() {
        server.shutdown()
    }

    /**
     * Returns the whole reply, "success" or "error".
     */
    private fun launch(options: JSONObject) = AndroidHost.call(activity, "FendatorPdfViewer", "launch", options)!!

    /**
     * The last path segment, doc.pdf, becomes the cached file's name.
     */
    private fun url() = server.url("/doc.pdf").toString()

    private fun View.descendants(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.descendants() } ?: emptySequence())

    private fun View.button(label: Int) = descendants().single { it.contentDescription == activity.getString(label) }

    private fun viewer() = AndroidHost.await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }!!.window!!.decorView

    /**
     * nextStartedActivity consumes each started intent, so intents with other actions are skipped
     * until one with the wanted action comes.
     */
    private fun nextStarted(action: String) = AndroidHost.await { shadowOf(activity).nextStartedActivity?.takeIf { it.action == action } }!!

    @Test
    @Config(qualifiers = "420dpi")
    fun inAppViewerLoadsTheDownloadedPdfAndItsOverlaySavesAndShares() {
        // Listening before launch, so the download event is not missed.
        val events = AndroidHost.listen(activity, "FendatorAnalytics", FendatorAnalytics.ANALYTICS_EVENT_SIMPLE)
        assertTrue(launch(JSONObject().put("url", url()).put("useInAppViewer", true).put("downloadEnabled", true)).getBoolean("success"))

        val viewer = viewer()
        // single() checks that the viewer holds exactly one PDFView.
        viewer.descendants().filterIsInstance<PDFView>().single()
        // Drawn behind the status bar, the viewer covers it too: 24 dp at density 2.625 is 63 px.
        val visible = Rect().also { activity.window.decorView.getWindowVisibleDisplayFrame(it) }
        assertEquals(visible.height() + 63, viewer.descendants().filterIsInstance<LinearLayout>().first { it.minimumHeight > 0 }.minimumHeight)
        val overlay = viewer.descendants().filterIsInstance<ImageOverlayView>().single()
        // The download is stored under cache/shared_pdfs with the URL's file name.
        val file = File(activity.cacheDir, "shared_pdfs/doc.pdf")
        assertArrayEquals(pdf, file.readBytes())
        // pdfium's native library exists only on Android devices: opening the file is as far as PDFView gets here.
        val loadError = AndroidHost.await { ShadowLog.getLogsForTag("PDFView").firstOrNull { it.msg == "load pdf error" } }!!
        assertTrue(loadError.throwable is UnsatisfiedLinkError)

        // The device's MediaStore: the Downloads entry's stream.
        val resolver = shadowOf(activity.contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        val saved = ByteArrayOutputStream()
        // Registering this URI captures the bytes the save writes to its inserted Downloads row.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        overlay.button(R.string.DownloadButtonTitle).performClick()
        assertEquals(activity.getString(R.string.FileDownloadSuccess), ShadowToast.getTextOfLatestToast())
        // The saved bytes are exactly the downloaded file.
        assertArrayEquals(pdf, saved.toByteArray())
        // Saving also sends an analytics event with the downloaded name.
        val event = AndroidHost.await { AndroidHost.replies(events).firstOrNull() }!!.getJSONObject("data")
        assertEquals(PdfPresenter.ANALYTICS_EVENT_PDF_DOWNLOADED, event.getString("name"))

        overlay.button(R.string.ShareButtonTitle).performClick()
        val send = nextStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        // The shared stream is the provider URI of the cached file itself.
        assertEquals(AndroidTemporaryFileProvider(activity).getUriFromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun externalViewerOfflineUrlsAndRejections() {
        // useInAppViewer false sends the file to another app through ACTION_VIEW.
        assertTrue(launch(JSONObject().put("url", url()).put("useInAppViewer", false)).getBoolean("success"))
        val view = nextStarted(Intent.ACTION_VIEW)
        assertEquals("application/pdf", view.type)
        assertEquals(AndroidTemporaryFileProvider(activity).getUriFromFile(File(activity.cacheDir, "shared_pdfs/doc.pdf")), view.data)
        // The mask checks only the read-grant bit, whatever other flags are set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // Without an app for PDFs the in-app viewer opens instead.
        shadowOf(activity.application).checkActivities(true)
        // With checkActivities(true), no activity resolves the VIEW intent, so this call falls
        // back to the in-app viewer.
        assertTrue(launch(JSONObject().put("url", url())).getBoolean("success"))
        viewer()

        // A PDF placed under offline_resources, reached through the offline URL prefix.
        val offline = File(activity.filesDir, "offline_resources/page/c.pdf").apply { parentFile!!.mkdirs(); writeBytes(pdf) }
        val requests = server.requestCount
        val shown = ShadowDialog.getShownDialogs().size
        assertTrue(launch(JSONObject().put("url", activity.bridge.offlineUrlPrefix + offline.path)).getBoolean("success"))
        AndroidHost.idle()
        // One more dialog opens while the request count stays the same: the offline file needs no
        // download.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
        assertEquals(requests, server.requestCount)

        // Each rejection replies with an error message.
        fun error(options: JSONObject) = launch(options).getJSONObject("error").getString("message")
        assertEquals("Provided URL is Unsecure (http) URL", error(JSONObject().put("url", "http://localhost/doc.pdf")))
        // A call without a url rejects with the missing-url error.
        assertEquals(FendatorPdfViewer.ERROR_MISSING_KEY_URL, error(JSONObject()))
    }
}
