/*
 * Drives the file picker plugin's pickFiles call under Robolectric and checks the JSON replies the
 * page gets. Each test boots the host activity through launch, which first sets whether the device
 * reports any camera, and posts a call with pick, which returns only a callback id. The test then
 * acts as the user and the system: it reads and clicks or cancels the shown action sheet, takes
 * the next activity started for a result, and answers it through answer. Only then does it read
 * the reply as an error message or a list of files. contentUri writes real cache files, so the
 * URIs returned to the picker are resolvable content URIs.
 */
package com.fendator.capacitor.plugin.filePicker

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.host.AndroidHost
import com.fendator.capacitor.plugin.filePicker.util.AndroidTemporaryFileProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilePickerTest {

    private lateinit var activity: MainActivity

    /**
     * The camera feature is set on the package manager before AndroidHost.launch, so the activity
     * starts with it already in place; with camera false, the camera option rejects with "Device
     * doesn't have a camera available".
     */
    private fun launch(camera: Boolean) {
        AndroidHost.prepare()
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, camera)
        activity = AndroidHost.launch().get()
    }

    /**
     * The pairs become the call's JSON options, e.g. pick("limit" to 3) sends {"limit":3}; the
     * reply is read later, so the test can work the sheet or picker in between.
     */
    private fun pick(vararg options: Pair<String, Any>): String =
        AndroidHost.post(activity, "FendatorFilePicker", "pickFiles", JSONObject(mapOf(*options)))

    /**
     * The !! turns a missing reply into a test failure rather than a null result.
     */
    private fun reply(callbackId: String): JSONObject = AndroidHost.await { AndroidHost.replies(callbackId).firstOrNull() }!!

    private fun error(callbackId: String): String = reply(callbackId).getJSONObject("error").getString("message")

    /**
     * Copies data.files into a list, so tests can use single() and map on it.
     */
    private fun files(callbackId: String) = reply(callbackId).getJSONObject("data").getJSONArray("files")
        .let { array -> List(array.length()) { array.getJSONObject(it) } }

    /** The shown sheet and its texts: the title, then the options. */
    private fun sheet(): Pair<DialogFragment, List<String>> {
        // The fragment is found by its tag and taken only once its dialog is showing, so clicks
        // never go to a sheet that is not yet on screen.
        val sheet = AndroidHost.await {
            (activity.supportFragmentManager.findFragmentByTag("capacitorModalsActionSheet") as DialogFragment?)
                ?.takeIf { it.dialog?.isShowing == true }
        }!!
        // Every child of the sheet's root is cast to TextView: child 0 is the title and child i is
        // option i, which is why the tests click getChildAt(1) and getChildAt(2).
        return sheet to (sheet.requireView() as ViewGroup).children.map { (it as TextView).text.toString() }.toList()
    }

    private fun started(): ShadowActivity.IntentForResult =
        AndroidHost.await { shadowOf(activity).nextStartedActivityForResult }!!

    /**
     * receiveResult hands the plugin the result as the system would for that intent;
     * AndroidHost.idle lets the work it triggers run before the test reads replies.
     */
    private fun answer(started: ShadowActivity.IntentForResult, resultCode: Int, data: Intent?) {
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        AndroidHost.idle()
    }

    /** Waits for the camera permission request and answers it as the system's dialog does. */
    private fun answerCameraPermission(granted: Boolean) {
        // A runtime permission request shows up as an activity started for result with the
        // REQUEST_PERMISSIONS action.
        val request = started()
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.action)
        val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        assertEquals(listOf(Manifest.permission.CAMERA), names.toList())
        // The grant is recorded on the application before the result is delivered, so a later
        // permission check agrees with the result array.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val results = intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)
        answer(request, RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
    }

    /**
     * Each file holds its own name as text; the URI uses the temporary file provider's authority,
     * e.g. "picked.png" gives a content URI the test then expects to come back as image/png.
     */
    private fun contentUri(name: String): Uri =
        FileProvider.getUriForFile(activity, AndroidTemporaryFileProvider.AUTHORITY, File(activity.cacheDir, name).apply { writeText(name) })

    @Test
    fun promptSheetThenPhotoPickerResolvesThePickedFile() {
        launch(camera = false)
        val callbackId = pick("source" to "PROMPT")
        val (sheet, texts) = sheet()
        assertEquals(listOf("Photo", "From Photos", "Take picture"), texts)

        (sheet.requireView() as ViewGroup).getChildAt(1).performClick()
        // Child 1 is "From Photos", which starts the system photo picker limited to images.
        val picker = started()
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.action)
        assertEquals("image/*", picker.intent.type)
        val uri = contentUri("picked.png")
        answer(picker, RESULT_OK, Intent().setData(uri))

        val file = files(callbackId).single()
        assertEquals(uri.toString(), file.getString("path"))
        assertEquals("https://localhost/_capacitor_content_/${uri.authority}${uri.path}", file.getString("webPath"))
        assertEquals("image/png", file.getString("mimeType"))
        // Choosing an option also removes the sheet.
        assertFalse(sheet.isAdded)
    }

    @Test
    fun cancellingAndAMissingCameraRejectWithTheViewModelsErrors() {
        launch(camera = false)
        val photos = pick("source" to "PHOTOS")
        // Cancelling the photo picker rejects the call.
        answer(started(), RESULT_CANCELED, null)
        assertEquals("User cancelled photos app", error(photos))

        // The labels replace the sheet's default texts, and the video file type turns "photos"
        // into "videos" in the cancel message.
        val videos = pick(
            "requestedFileType" to "video", "promptLabelHeader" to "Clip",
            "promptLabelPick" to "Library", "promptLabelRecord" to "Film"
        )
        val (sheet, texts) = sheet()
        assertEquals(listOf("Clip", "Library", "Film"), texts)
        // Cancelling the sheet itself, without picking an option, rejects the call as a cancel.
        sheet.requireDialog().cancel()
        assertEquals("User cancelled videos app", error(videos))

        // The same sheet is shown again; its record option needs a camera.
        val camera = pick()
        // With no labels given, the sheet shows the defaults again.
        val (again, defaults) = sheet()
        assertEquals(listOf("Photo", "From Photos", "Take picture"), defaults)
        (again.requireView() as ViewGroup).getChildAt(2).performClick()
        assertEquals("Device doesn't have a camera available", error(camera))
    }

    @Test
    fun cameraAsksPermissionAndCapturesIntoANewTempFileAndALimitPicksSeveral() {
        launch(camera = true)
        // A denied camera permission rejects with the same message as a missing camera.
        val denied = pick("source" to "CAMERA")
        answerCameraPermission(granted = false)
        assertEquals("Device doesn't have a camera available", error(denied))

        val captured = pick("source" to "CAMERA")
        answerCameraPermission(granted = true)
        val capture = started()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // getParcelableExtra(String) is deprecated; the extra is the URI the camera app writes its
        // photo into.
        @Suppress("DEPRECATION")
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals(AndroidTemporaryFileProvider.AUTHORITY, output.authority)
        // The output file already exists in the cache before the camera answers, and it has a .jpg
        // name.
        assertTrue(File(activity.cacheDir, output.lastPathSegment!!).let { it.exists() && it.name.endsWith(".jpg") })
        // The camera returns no data intent; the reply's path is the output URI the plugin handed
        // out.
        answer(capture, RESULT_OK, null)
        val file = files(captured).single()
        assertEquals(output.toString(), file.getString("path"))
        assertEquals("image/jpeg", file.getString("mimeType"))

        // The limit is passed to the photo picker as EXTRA_PICK_IMAGES_MAX.
        val several = pick("source" to "PHOTOS", "limit" to 3)
        val picker = started()
        assertEquals(3, picker.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        val uris = listOf(contentUri("a.png"), contentUri("b.jpg"))
        // Several picked files arrive as ClipData items rather than in data; the reply keeps their
        // order.
        val clip = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        answer(picker, RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(uris.map { it.toString() }, files(several).map { it.getString("path") })
    }
}
