/*
 * Opens the image gallery plugin's full-screen viewer through the bridge and checks what it shows
 * and what its overlay buttons do. Images come from a data URL, an HTTPS mock server, and plain or
 * encrypted files under the offline resources folder. viewer takes the decor view of the latest
 * showing dialog; descendants and button walk that view tree to find the pager and the buttons by
 * content description. loaded waits on a page's view holder until its loading view is gone. Saving
 * is checked through the content resolver shadow, and sharing through the chooser intent the
 * activity starts.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.R
import com.fendator.capacitor.host.AndroidHost
import com.fendator.capacitor.plugin.filePicker.util.AndroidTemporaryFileProvider
import com.fendator.capacitor.util.capacitor.offlineUrlPrefix
import com.fendator.capacitor.util.crypto.symmetric.SymmetricCrypter
import com.fendator.capacitor.util.crypto.symmetric.crypter.FileContentCrypter
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ImageGalleryTest {

    private lateinit var activity: MainActivity

    @Before
    fun start() {
        AndroidHost.prepare()
        activity = AndroidHost.launch().get()
    }

    /**
     * One entry of the images array the plugin reads.
     */
    private fun image(url: String, title: String) = JSONObject().put("url", url).put("title", title)

    /**
     * Download and share are always enabled here, so the buttons' visibility depends only on the
     * image shown; the !! fails the test if no reply comes back.
     */
    private fun open(images: List<JSONObject>, displayIndex: Int = 0) = AndroidHost.call(
        activity, "FendatorImageGallery", "openGallery",
        JSONObject().put("images", JSONArray(images)).put("displayIndex", displayIndex)
            .put("downloadEnabled", true).put("shareEnabled", true)
    )!!

    /**
     * Pre-order walk of the whole tree, starting with the view itself.
     */
    private fun View.descendants(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.descendants() } ?: emptySequence())

    /**
     * single() fails on zero or several matches, so each label must appear exactly once in the
     * viewer.
     */
    private fun View.button(label: Int) = descendants().single { it.contentDescription == activity.getString(label) }

    /**
     * A dialog is taken only once it is showing.
     */
    private fun viewer() = AndroidHost.await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }!!.window!!.decorView

    /** Waits until page [index] has loaded; true when it shows its image, false when it shows the error. */
    private fun loaded(pager: ViewPager2, index: Int): Boolean {
        // ViewPager2's child 0 is its RecyclerView; a page not yet bound has no view holder and
        // yields null, so the wait goes on until it is bound and its child 1 is GONE.
        val page = AndroidHost.await {
            ((pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(index)?.itemView as? ViewGroup)
                ?.takeIf { it.getChildAt(1).visibility == View.GONE }
        }!!
        // Child 0 visible means the image is shown; otherwise the error view is.
        return page.getChildAt(0).visibility == View.VISIBLE
    }

    @Test
    fun openGalleryShowsTheImagesAndSavesAndSharesTheCurrentOne() {
        // Exactly one response is queued, so the viewer gets a single fetch of /b.png.
        val server = AndroidHost.httpsServer().apply { enqueue(MockResponse().setBody(Buffer().write(PNG))) }
        val images = listOf(image("data:image/png;base64,$PNG_BASE64", "First"), image(server.url("/b.png").toString(), "Second"))
        // displayIndex 1 opens the viewer on the second image.
        assertTrue(open(images, displayIndex = 1).getBoolean("success"))

        val viewer = viewer()
        val pager = viewer.descendants().filterIsInstance<ViewPager2>().single()
        val title = viewer.findViewById<TextView>(R.id.image_overlay_tv_image_title)!!
        assertTrue(loaded(pager, 1))
        // The HTTPS image was actually fetched from the server.
        assertEquals("/b.png", server.takeRequest().path)
        assertEquals("Second", title.text.toString())

        // false switches pages without smooth scrolling, so page 0 becomes current at once.
        pager.setCurrentItem(0, false)
        assertTrue(loaded(pager, 0))
        assertEquals("First", title.text.toString())

        // The device's MediaStore: the gallery entry's stream.
        val resolver = shadowOf(activity.contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        val saved = ByteArrayOutputStream()
        // Registering this URI captures the bytes the save writes to its inserted MediaStore row.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        val before = System.currentTimeMillis()
        viewer.button(R.string.DownloadButtonTitle).performClick()
        assertEquals(activity.getString(R.string.ImageDownloadSuccess), AndroidHost.await { ShadowToast.getTextOfLatestToast() })
        assertArrayEquals(byteArrayOf(-1, -40), saved.toByteArray().copyOf(2))
        // The date taken is in milliseconds.
        val taken = resolver.insertStatements.last().contentValues.getAsLong(MediaStore.Images.ImageColumns.DATE_TAKEN)
        // A value stored in seconds would be about 1000 times smaller than the millisecond window
        // and fall outside it.
        assertTrue(taken in before..System.currentTimeMillis())

        viewer.button(R.string.ShareButtonTitle).performClick()
        val chooser = AndroidHost.await { shadowOf(activity).nextStartedActivity }!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, which carries the image type and the stream.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/jpeg", send.type)
        // The shared stream is a temporary file provider URI.
        assertEquals(AndroidTemporaryFileProvider.AUTHORITY, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
        server.shutdown()
    }

    @Test
    fun offlineImagesShowWithoutTheNetworkAndAGifHidesTheButtons() {
        // Files under offline_resources are reached through the bridge's offline URL prefix.
        val folder = File(activity.filesDir, "offline_resources/page").apply { mkdirs() }
        val plain = File(folder, "a.png").apply { writeBytes(PNG) }
        // The cast assumes encryption succeeded; the stored file carries the "_encrypted" suffix
        // before its extension.
        val encrypted = runBlocking { FileContentCrypter.build().encrypt(GIF) } as SymmetricCrypter.Result.Success<ByteArray>
        val gif = File(folder, "b_encrypted.gif").apply { writeBytes(encrypted.data) }
        // The offline URL is the prefix followed by the file's path.
        val prefix = activity.bridge.offlineUrlPrefix
        open(listOf(image(prefix + plain.path, "Offline"), image(prefix + gif.path, "Animated")))

        val viewer = viewer()
        val pager = viewer.descendants().filterIsInstance<ViewPager2>().single()
        assertTrue(loaded(pager, 0))
        // For the PNG, both buttons show.
        assertEquals(View.VISIBLE, viewer.button(R.string.DownloadButtonTitle).visibility)
        assertEquals(View.VISIBLE, viewer.button(R.string.ShareButtonTitle).visibility)

        pager.setCurrentItem(1, false)
        assertTrue(loaded(pager, 1))
        // On the GIF page, both buttons are hidden.
        assertEquals(View.GONE, viewer.button(R.string.DownloadButtonTitle).visibility)
        assertEquals(View.GONE, viewer.button(R.string.ShareButtonTitle).visibility)

        // An empty image list still replies success but shows no new dialog, so the count stays
        // the same after idle.
        val shown = ShadowDialog.getShownDialogs().size
        assertTrue(open(emptyList()).getBoolean("success"))
        AndroidHost.idle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        // An index past the end shows the last image.
        open(listOf(image(prefix + plain.path, "Offline")), displayIndex = 3)
        // viewer() returns the latest showing dialog, which is the newly opened one.
        assertEquals("Offline", viewer().findViewById<TextView>(R.id.image_overlay_tv_image_title)!!.text.toString())
    }

    /**
     * PNG_BASE64 serves both as the data URL's payload and, decoded, as the server's and the
     * file's bytes.
     */
    private companion object {
        const val PNG_BASE64 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="
        val PNG: ByteArray = Base64.getDecoder().decode(PNG_BASE64)
        val GIF: ByteArray = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==")
    }
}
