/*
 * Exercises the tabs plugin under Robolectric, covering both in-app modal web views and external
 * login tabs. Modal tests post open, whose reply stays pending until the modal closes, and then
 * wait for the new ModalView instance's web view. They drive its WebViewClient and WebChromeClient
 * by hand through Robolectric shadows, as a device WebView would. Events come back through
 * listener ids from AndroidHost.listen and are read as the data object of each reply. Every helper
 * uses the activity field, which launch sets, so launch must be the first step of every test. The
 * login test starts a custom tab and ends it in one of two ways: by resuming the activity, or by
 * delivering the redirect intent.
 */
package com.fendator.capacitor.plugin.tabs

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.core.view.allViews
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.host.AndroidHost
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TabsTest {

    /**
     * Set by launch and read by every helper below.
     */
    private lateinit var activity: MainActivity

    /**
     * Returns the activity controller, so the login test can pause, resume and deliver new
     * intents.
     */
    private fun launch() = AndroidHost.run { prepare(); launch() }.also { activity = it.get() }

    private fun call(method: String, options: JSONObject) = AndroidHost.call(activity, TABS, method, options)!!

    /**
     * Assumes the reply holds an error object; getJSONObject throws if the call succeeded instead.
     */
    private fun error(method: String, options: JSONObject) = call(method, options).getJSONObject("error").getString("message")

    private fun events(listenerId: String) = AndroidHost.replies(listenerId).map { it.getJSONObject("data") }

    /**
     * Waits until at least one event exists and returns the newest, so calling it again after more
     * events returns a later one.
     */
    private fun event(listenerId: String) = AndroidHost.await { events(listenerId).lastOrNull() }!!

    /** Posts open (answered only when the modal closes) and waits for its modal's web view. */
    private fun open(url: String, options: JSONObject = JSONObject()): Pair<String, WebView> {
        // The instance is taken before posting, so a modal left from an earlier open is not
        // mistaken for the new one; !== compares identity.
        val previous = ModalView.instance
        // The id of the posted call also serves as the tab id: events carry it as tabId, and the
        // open call's eventual reply is read with replies(tabId).
        val tabId = AndroidHost.post(activity, TABS, "open", options.put("url", url))
        return tabId to AndroidHost.await { ModalView.instance?.takeIf { it !== previous }?.webView }!!
    }

    /**
     * first throws when nothing matches, so each lookup also acts as an assertion.
     */
    private fun Dialog.view(match: (View) -> Boolean) = window!!.decorView.allViews.first(match)

    @Test
    fun openShowsTheModalReportsItsEventsAndResolvesOnClose() {
        launch()
        // One listener id per event name, unpacked in the same order as the names.
        val (started, finished, pressed, closed) =
            listOf("loadStarted", "loadFinished", "buttonPressed", "closed").map { AndroidHost.listen(activity, TABS, it) }
        val server = AndroidHost.httpsServer()
        val url = server.url("/page").toString()

        val (tabId, webView) = open(url, JSONObject().put("customUserAgent", "FendatorTest"))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertEquals("FendatorTest", webView.settings.userAgentString)
        // A url that is not on the allow list must not trigger any permission request.
        assertNull(shadowOf(activity).lastRequestedPermission)

        // The device's WebView reports the page load.
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        assertEquals(tabId, event(started).getString("tabId"))
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        assertEquals(url, event(finished).getJSONObject("result").getString("url"))

        assertTrue(call("setTitle", JSONObject().put("tabId", tabId).put("title", "Offers")).getBoolean("success"))
        // The looper is drained before the dialog is searched, so any work the call posted has
        // already run.
        AndroidHost.idle()
        dialog.view { it is TextView && it.text == "Offers" }
        assertTrue(call("setRightButton", JSONObject().put("tabId", tabId).put("title", "Done")).getBoolean("success"))
        // Only a visible Done button is accepted, and clicking it must send a buttonPressed event
        // for this tab.
        dialog.view { it is TextView && it.text == "Done" && it.visibility == View.VISIBLE }.performClick()
        assertEquals(tabId, event(pressed).getString("tabId"))

        val next = server.url("/next").toString()
        assertTrue(call("openUrl", JSONObject().put("tabId", tabId).put("url", next)).getBoolean("success"))
        // openUrl loads into the same web view instead of opening another modal.
        assertEquals(next, shadowOf(webView).lastLoadedUrl)

        assertTrue(call("close", JSONObject().put("tabId", tabId)).getBoolean("success"))
        // The reply to the original open call arrives only now that the modal has closed.
        assertTrue(AndroidHost.await { AndroidHost.replies(tabId).firstOrNull() }!!.getBoolean("success"))
        assertEquals(tabId, event(closed).getString("tabId"))
        // The closed event reports the last url loaded, not the one the tab opened with.
        assertEquals(next, event(closed).getJSONObject("result").getString("url"))
        assertFalse(dialog.isShowing)
        // Once closed, the tab is gone, so a second close names the missing tabId.
        assertEquals("No tab found with tabId: $tabId", error("close", JSONObject().put("tabId", tabId)))
        assertEquals("`tabId` not provided", error("setTitle", JSONObject().put("title", "x")))
        server.shutdown()
    }

    @Test
    fun modalReportsMainFrameErrorsOnlyAnswersTheFileChooserAndClosesOnBack() {
        launch()
        val errors = AndroidHost.listen(activity, TABS, "loadError")
        val closed = AndroidHost.listen(activity, TABS, "closed")
        val url = "https://localhost/broken"
        val (tabId, webView) = open(url)

        fun request(mainFrame: Boolean) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // The subframe error comes first and must produce no event; only the main-frame error
        // counts, hence exactly one event.
        shadowOf(webView).webViewClient.onReceivedError(webView, request(false), error)
        shadowOf(webView).webViewClient.onReceivedError(webView, request(true), error)
        val result = event(errors).getJSONObject("result")
        assertEquals(1, events(errors).size)
        assertEquals(url, result.getString("url"))
        assertEquals(WebViewClient.ERROR_HOST_LOOKUP, result.getInt("code"))

        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val uri = Uri.parse("content://media/external/images/media/7")
        val picked = mutableListOf<Array<Uri>?>()
        // The loop runs twice with the same picked uri, so only the result code decides between a
        // one-element array and null.
        for (resultCode in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            // Returning true means the client took the callback, and each round must answer it
            // exactly once.
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { picked.add(it) }, params))
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(picker, resultCode, Intent().setData(uri))
            AndroidHost.idle()
        }
        assertEquals(2, picked.size)
        assertArrayEquals(arrayOf(uri), picked[0])
        assertNull(picked[1])

        // A back key on the dialog closes the modal and also answers the pending open call,
        // exactly once.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(tabId, event(closed).getString("tabId"))
        assertTrue(AndroidHost.replies(tabId).single().getBoolean("success"))
    }

    @Test
    fun allowListedUrlAsksForCameraThenLocationAndTheModalGrantsLocation() {
        launch()
        // This url is on the modal's allow list, so opening it starts the permission requests.
        val (_, webView) = open("https://app.greatdayhr.com/attendance")
        // Camera is requested first; the location request only follows once the camera result has
        // been delivered.
        val camera = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), camera.requestedPermissions)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        AndroidHost.idle()
        assertEquals(
            setOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet()
        )

        // The page asks the WebView for the location, then again after leaving the allow list.
        val allowed = mutableListOf<Boolean>()
        // Each prompt answers through this callback, and the list keeps the answers in order.
        val callback = GeolocationPermissions.Callback { _, allow, _ -> allowed.add(allow) }
        shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt("https://app.greatdayhr.com", callback)
        webView.loadUrl("https://localhost/other")
        shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt("https://localhost", callback)
        assertEquals(listOf(true, false), allowed)
    }

    @Test
    fun loginTabOpensACustomTabAndReportsHowItClosed() {
        val controller = launch()
        val closed = AndroidHost.listen(activity, TABS, "closed")
        // A url of only whitespace counts as missing.
        assertEquals("url parameter of call is missing", error("openLoginTab", JSONObject().put("url", " ")))

        val loginUrl = "https://localhost/login"
        val first = call("openLoginTab", JSONObject().put("url", loginUrl)).getJSONObject("data").getString("tabId")
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals(Uri.parse(loginUrl), tab.data)
        // The session extra shows the intent was built as a custom tab and not as a plain view
        // intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))

        // Back in the app without a redirect: cancelled.
        controller.pause().resume()
        val cancelled = event(closed)
        assertEquals(first, cancelled.getString("tabId"))
        assertEquals(true, cancelled.getJSONObject("result").getBoolean("userCancelled"))
        assertEquals(loginUrl, cancelled.getJSONObject("result").getString("url"))

        val second = call("openLoginTab", JSONObject().put("url", loginUrl)).getJSONObject("data").getString("tabId")
        // The login page's redirect reaches the app through its own scheme.
        val redirect = "com.butting.b4you.android://sso/callback?token=abc"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(redirect)).addCategory(Intent.CATEGORY_BROWSABLE)
        // Checks that the manifest routes the app-scheme redirect to MainActivity, which the
        // newIntent below relies on.
        assertEquals(MainActivity::class.java.name, activity.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        // Delivers the redirect the way the system would when the login page sends it back to the
        // app.
        controller.newIntent(intent)
        AndroidHost.idle()
        // single fails unless exactly one closed event belongs to the second tab; it must report
        // the redirect url and no cancellation.
        val done = events(closed).single { it.getString("tabId") == second }
        assertEquals(false, done.getJSONObject("result").getBoolean("userCancelled"))
        assertEquals(redirect, done.getJSONObject("result").getString("url"))
        // Exactly two closed events in total means neither login tab was reported more than once.
        assertEquals(2, events(closed).size)
    }

    private companion object {
        const val TABS = "FendatorTabs"
    }
}
