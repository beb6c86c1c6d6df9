/*
 * Opens in-app modal web views and a login tab in a Custom Tab for the web layer, asks for camera
 * and location permissions for allow-listed URLs, and reports tab events back to JavaScript. Each
 * modal view is stored in modalViews under the callbackId of the open call, and later calls find
 * it again through their tabId argument. The login tab is tracked through loginTabId and
 * loginTabUrl; lifecycle hooks turn the activity's resume or new intent into a single CLOSED
 * event. The companion's instance is set in handleOnStart, and the companion's notifyListeners
 * throws if it is used before that.
 */
package com.fendator.capacitor.plugin.tabs

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri

import androidx.activity.result.ActivityResult
import androidx.browser.customtabs.CustomTabsIntent

import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import java.util.WeakHashMap

@CapacitorPlugin(
    name = FendatorTabs.PLUGIN_NAME,
    permissions = [
        Permission(
            alias = FendatorTabs.PERMISSION_FINE_LOCATION,
            strings = [
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ]
        ),
        Permission(
            alias = FendatorTabs.PERMISSION_COARSE_LOCATION,
            strings = [Manifest.permission.ACCESS_COARSE_LOCATION]
        ),
        Permission(
            alias = FendatorTabs.PERMISSION_CAMERA,
            strings = [Manifest.permission.CAMERA]
        )
    ]
)
class FendatorTabs : Plugin() {

    companion object {
        const val PLUGIN_NAME = "FendatorTabs"

        const val CAMERA_CALLBACK_FUNCTION_NAME = "cameraPermissionsCallback"
        const val LOCATION_CALLBACK_FUNCTION_NAME = "locationPermissionsCallback"

        const val PERMISSION_CAMERA = "permissionCamera"
        const val PERMISSION_COARSE_LOCATION = "permissionCoarseLocation"
        const val PERMISSION_FINE_LOCATION = "permissionFineLocation"

        /**
         * Set from handleOnStart, so the instance getter throws until the plugin has started at
         * least once.
         */
        private var _instance: FendatorTabs? = null
        val instance: FendatorTabs
            get() = _instance ?: throw Exception("TabsPlugin not initialized!")

        /**
         * A URL asks for a permission when it starts with any prefix in the list. Both lists are
         * the same object, so any URL that needs the camera also needs location.
         */
        val URL_PREFIX_ALLOW_LIST_CAMERA_PERM = listOf("https://app.greatdayhr.com/")
        val URL_PREFIX_ALLOW_LIST_LOCATION_PERM = URL_PREFIX_ALLOW_LIST_CAMERA_PERM

        fun notifyListeners(call: PluginCall, event: Event, data: JSObject) {
            val result = JSObject()
            result.put("tabId", call.callbackId)
            result.put("result", data)
            instance.notifyListeners(event.eventName, result)
        }
    }

    /**
     * Each eventName is the string that JavaScript listeners subscribe to.
     */
    enum class Event(val eventName: String) {
        CLOSED("closed"),
        BUTTON_PRESSED("buttonPressed"),
        LOAD_STARTED("loadStarted"),
        LOAD_FINISHED("loadFinished"),
        LOAD_ERROR("loadError")
    }

    /**
     * Keyed by the callbackId of the open call that created the view; the web layer passes that id
     * back as tabId.
     */
    val modalViews = WeakHashMap<String, ModalView>()
    var loginTabId: String? = null
    var loginTabUrl: String? = null

    var needsLocationPermission = false

    override fun handleOnStart() {
        super.handleOnStart()
        _instance = this
    }

    /**
     * Returning from the Custom Tab resumes the activity. If a login tab is still pending, this is
     * reported as a user cancel with the URL that was first opened.
     */
    override fun handleOnResume() {
        super.handleOnResume()
        notifyLoginTabClosed(userCancelled = true, url = loginTabUrl)
    }

    /**
     * A redirect back into the app delivers an intent with data. Android calls onNewIntent before
     * onResume, so this path reports the redirect URL and clears loginTabId first, and the resume
     * path then does nothing.
     */
    override fun handleOnNewIntent(newIntent: Intent?) {
        super.handleOnNewIntent(newIntent)
        newIntent?.data?.let { url ->
            notifyLoginTabClosed(userCancelled = false, url = url.toString())
        }
    }

    @ActivityCallback
    fun pickFileResult(call: PluginCall, result: ActivityResult) {
        Logger.info("Got file upload intent result.")
        // A null instance means the modal closed while the file picker was open, so there is
        // nobody to hand the result to.
        if (ModalView.instance == null) {
            Logger.info("onActivityResult: ModalView.instance is null (already closed)")
            return
        }

        // A cancelled picker or an empty result is passed on as null.
        if (result.data == null || result.resultCode != RESULT_OK) {
            ModalView.instance!!.onFileUploadSelected(null)
            return
        }
        ModalView.instance!!.onFileUploadSelected(result.data?.data)
    }

    /**
     * The camera is requested first. If location is also needed, that request is made in
     * cameraPermissionsCallback, through the needsLocationPermission field, so the two permission
     * prompts never overlap.
     */
    fun requestPermissionsIfNeeded(url: String, call: PluginCall) {
        needsLocationPermission = URL_PREFIX_ALLOW_LIST_LOCATION_PERM.firstOrNull { url.startsWith(it) } != null

        val needsCameraPermission = URL_PREFIX_ALLOW_LIST_CAMERA_PERM.firstOrNull { url.startsWith(it) } != null
        if (needsCameraPermission) {
            requestCameraPermission(call)
            return
        }

        if (needsLocationPermission) {
            requestLocationPermission(call)
        }
    }

    fun requestPermissions(aliases: Array<String>, call: PluginCall, callbackName: String) {
        requestPermissionForAliases(aliases, call, callbackName)
    }

    @PermissionCallback
    fun cameraPermissionsCallback(call: PluginCall) {
        if (!needsLocationPermission) {
            return
        }
        requestLocationPermission(call)
    }

    fun requestCameraPermission(call: PluginCall) {
        requestPermissions(arrayOf(PERMISSION_CAMERA), call, CAMERA_CALLBACK_FUNCTION_NAME)
    }

    fun requestLocationPermission(call: PluginCall) {
        requestPermissions(arrayOf(PERMISSION_FINE_LOCATION, PERMISSION_COARSE_LOCATION), call, LOCATION_CALLBACK_FUNCTION_NAME)
    }

    /**
     * The permission state is read by the web layer, so no result is sent from here.
     */
    @PermissionCallback
    fun locationPermissionsCallback(call: PluginCall) {
        // don't needs to do anything as permission status is evaluated by js/ts
        return
    }

    @PluginMethod
    fun open(call: PluginCall) {
        // do not resolve call as this is resolved by modal closing
        val view = ModalView(this, "pickFileResult")
        modalViews[call.callbackId] = view

        bridge.executeOnMainThread { view.openModal(call, getTabUserAgent(call)) }
    }

    @PluginMethod
    fun openLoginTab(call: PluginCall) {
        // The URL is trimmed, so an address made only of spaces is rejected as missing.
        val url = call.getString("url")?.trim()
        if (url?.isNotEmpty() != true) {
            call.reject("url parameter of call is missing")
            return
        }

        loginTabId = call.callbackId
        loginTabUrl = url
        CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url))
        // Resolves as soon as the tab is launched; how the tab was closed arrives later as a
        // CLOSED event with this tabId.
        call.resolve(JSObject().put("tabId", call.callbackId))
    }

    @PluginMethod
    fun close(call: PluginCall) {
        // getTabModal has already rejected the call when no view is found, so this method and the
        // ones below just return.
        getTabModal(call)?.let {
            it.close()
            call.resolve()
        }
    }

    @PluginMethod
    fun setTitle(call: PluginCall) {
        val view = getTabModal(call) ?: return
        val title = call.getString("title")
        if (title == null) {
            call.reject("`title` not provided")
            return
        }
        view.setTitle(title)
        call.resolve()
    }

    @PluginMethod
    fun openUrl(call: PluginCall) {
        val url = call.getString("url")
        if (url == null) {
            call.reject("`url` not provided")
            return
        }
        val view = getTabModal(call) ?: return
        bridge.executeOnMainThread {
            view.webView!!.loadUrl(url)
            call.resolve()
        }
    }

    @PluginMethod
    fun setRightButton(call: PluginCall) {
        val view = getTabModal(call) ?: return

        val title = call.getString("title")
        val icon = call.getString("icon")
        // At least one of the two is required. A missing one is still put into options as null.
        if (title == null && icon == null) {
            call.reject("`title` or `icon` should be provided")
            return
        }

        val options = JSObject()
        options.put("title", title)
        options.put("icon", icon)

        bridge.executeOnMainThread {
            view.setRightButton(options)
            call.resolve()
        }
    }

    private fun getTabModal(call: PluginCall): ModalView? {
        val tabId = call.getString("tabId")
        if (tabId == null) {
            call.reject("`tabId` not provided")
            return null
        }
        val view = modalViews[tabId]
        if (view == null) {
            call.reject("No tab found with tabId: $tabId")
            return null
        }
        return view
    }

    /**
     * Falls back to the user agent of the main bridge web view when no custom agent is given.
     */
    fun getTabUserAgent(call: PluginCall): String {
        val passedUserAgent = call.getString("customUserAgent")
        return if (passedUserAgent != null) passedUserAgent else bridge.webView.settings.userAgentString
    }

    fun notifyLoginTabClosed(userCancelled: Boolean, url: String?) {
        val eventName = Event.CLOSED.eventName
        val result = JSObject()
        // Returns without sending anything when no login tab is pending. Because both fields are
        // cleared after sending, each login tab produces at most one CLOSED event.
        if (loginTabId == null) return

        result.put("tabId", loginTabId)
        result.put(
            "result",
            JSObject().apply {
                put("url", url)
                put("userCancelled", userCancelled)
            }
        )

        notifyListenersWrapper(eventName, result)
        loginTabId = null
        loginTabUrl = null
    }

    /**
     * Public wrapper around the base class's protected notifyListeners.
     */
    fun notifyListenersWrapper(eventName: String, data: JSObject) {
        notifyListeners(eventName, data)
    }
}
