package com.fendator.capacitor.plugin.tabs

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.load
import com.fendator.capacitor.R
import com.fendator.capacitor.util.view.ModalAlertDialog
import com.fendator.capacitor.util.view.dpToPixel
import com.fendator.capacitor.util.view.onMainThread
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

/**
 * In-app browser of [FendatorTabs]: a full-screen modal with a title bar (close button, title,
 * optional right button) over a web view. Load progress, the right button and closing are reported
 * as tab events keyed by the open call; the open call resolves when the modal closes.
 *
 * @param plugin the tabs plugin that starts the file picker and requests permissions.
 * @param pickFileCallbackName the plugin's activity result callback that answers the file chooser.
 */
class ModalView(private val plugin: FendatorTabs, private val pickFileCallbackName: String) {

    companion object {
        /**
         * The open modal, which the plugin's file picker result is handed to; null once it closed.
         */
        var instance: ModalView? = null

        /**
         * In dp. Also used as the width of the square icon button.
         */
        private const val TITLE_BAR_HEIGHT = 56f
        private const val TITLE_BAR_PADDING = 8f
    }

    /**
     * The modal's web view; null until openModal and after the modal closed.
     */
    var webView: WebView? = null

    private val modalAlertDialog = ModalAlertDialog()
    /**
     * Set in openModal. Every tab event and the final resolve are keyed by this call.
     */
    private lateinit var call: PluginCall
    private lateinit var titleTextView: TextView
    private lateinit var rightTitleButton: TextView
    private lateinit var rightIconButton: ImageButton

    /**
     * Pending answer of the web view's file chooser, set while the picker is shown.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Builds and shows the modal and loads the call's url with [userAgent]; runs on the main thread.
     */
    fun openModal(call: PluginCall, userAgent: String) {
        this.call = call
        // Set first, so the plugin's file picker result reaches this modal. onClosed clears it.
        instance = this
        val activity = plugin.activity
        val url = call.getString("url") ?: ""

        val contentLayout = LinearLayout(activity)
        contentLayout.orientation = LinearLayout.VERTICAL
        contentLayout.setBackgroundColor(Color.WHITE)
        contentLayout.addView(
            createTitleBar(),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPixel(TITLE_BAR_HEIGHT))
        )

        val modalWebView = WebView(activity)
        modalWebView.settings.javaScriptEnabled = true
        modalWebView.settings.domStorageEnabled = true
        modalWebView.settings.userAgentString = userAgent
        modalWebView.webViewClient = TabWebViewClient()
        modalWebView.webChromeClient = TabWebChromeClient()
        // A height of 0 with weight 1 makes the web view fill whatever the title bar leaves.
        contentLayout.addView(modalWebView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        webView = modalWebView

        val dialog = modalAlertDialog.open(contentLayout, activity)
        // AlertDialog blocks the soft keyboard when its view has no text editor at creation,
        // which a web view only becomes once an input is focused.
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        // The close button, back and close() all end up dismissing the dialog.
        dialog.setOnDismissListener { onClosed() }

        plugin.requestPermissionsIfNeeded(url, call)
        modalWebView.loadUrl(url)
    }

    /**
     * Closes the modal like a back press; the closed event and the open call's resolve follow.
     */
    fun close() {
        // Dismissing runs on the main thread. The dismiss listener then calls onClosed.
        onMainThread { modalAlertDialog.close() }
    }

    fun setTitle(title: String) {
        // titleTextView exists only after openModal has built the title bar. Calling this earlier
        // throws.
        onMainThread { titleTextView.text = title }
    }

    /**
     * Shows the right button with the icon (an image url) when given, otherwise with the title.
     */
    fun setRightButton(options: JSObject) {
        val title = options.getString("title")
        val icon = options.getString("icon")
        onMainThread {
            // An icon wins over the title, which then only serves as the content description.
            if (icon != null) {
                rightIconButton.load(icon)
                rightIconButton.contentDescription = title
                rightIconButton.visibility = View.VISIBLE
                rightTitleButton.visibility = View.GONE
            } else {
                rightTitleButton.text = title
                rightTitleButton.visibility = View.VISIBLE
                rightIconButton.visibility = View.GONE
            }
        }
    }

    /**
     * Answers the pending file chooser with the picked [uri], or with null when nothing was picked.
     */
    fun onFileUploadSelected(uri: Uri?) {
        // No pick answers null, which cancels the chooser. Clearing the callback keeps a second
        // result from answering it twice. With no chooser pending, nothing happens.
        filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
        filePathCallback = null
    }

    private fun createTitleBar(): LinearLayout {
        val context = plugin.activity
        val padding = context.dpToPixel(TITLE_BAR_PADDING)
        val titleBar = LinearLayout(context)
        titleBar.orientation = LinearLayout.HORIZONTAL
        titleBar.gravity = Gravity.CENTER_VERTICAL
        titleBar.setPadding(padding, 0, padding, 0)

        val closeButton = ImageButton(context)
        closeButton.setImageResource(R.drawable.ic_baseline_close)
        closeButton.setColorFilter(Color.BLACK)
        closeButton.setBackgroundColor(Color.TRANSPARENT)
        closeButton.contentDescription = context.getString(R.string.CloseButtonTitle)
        // Goes through the dialog's dismissal, so onClosed runs just as it does for back.
        closeButton.setOnClickListener { modalAlertDialog.close() }
        titleBar.addView(closeButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))

        titleTextView = TextView(context)
        titleTextView.setTextColor(Color.BLACK)
        titleTextView.textSize = 17f
        titleTextView.gravity = Gravity.CENTER
        titleTextView.maxLines = 1
        titleTextView.ellipsize = TextUtils.TruncateAt.END
        // A width of 0 with weight 1 gives the title the space between the buttons, where it
        // ellipsizes.
        titleBar.addView(titleTextView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        rightTitleButton = TextView(context)
        rightTitleButton.setTextColor(Color.BLACK)
        rightTitleButton.textSize = 17f
        rightTitleButton.gravity = Gravity.CENTER
        rightTitleButton.setPadding(padding, 0, padding, 0)
        rightTitleButton.visibility = View.GONE
        rightTitleButton.setOnClickListener { onRightButtonPressed() }
        titleBar.addView(rightTitleButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))

        rightIconButton = ImageButton(context)
        rightIconButton.setBackgroundColor(Color.TRANSPARENT)
        rightIconButton.scaleType = ImageView.ScaleType.FIT_CENTER
        rightIconButton.visibility = View.GONE
        rightIconButton.setOnClickListener { onRightButtonPressed() }
        // The icon button is as wide as the title bar is high, 56 dp square.
        titleBar.addView(rightIconButton, LinearLayout.LayoutParams(context.dpToPixel(TITLE_BAR_HEIGHT), ViewGroup.LayoutParams.MATCH_PARENT))

        return titleBar
    }

    private fun onRightButtonPressed() {
        // Both right buttons send this same event with empty data.
        FendatorTabs.notifyListeners(call, FendatorTabs.Event.BUTTON_PRESSED, JSObject())
    }

    private fun onClosed() {
        // The url is read before destroy, because the destroyed web view no longer has it. It goes
        // out with the closed event.
        val url = webView?.url
        webView?.destroy()
        webView = null
        // Cleared so a later file picker result is not handed to this closed modal.
        instance = null
        // The plugin's open modals are keyed by the open call's callback id.
        plugin.modalViews.remove(call.callbackId)
        FendatorTabs.notifyListeners(call, FendatorTabs.Event.CLOSED, JSObject().put("url", url))
        // The closed event is sent before the open call resolves.
        call.resolve()
    }

    /**
     * Whether the page shown is allow-listed for a permission (same prefix check as the plugin).
     */
    private fun isAllowed(allowList: List<String>): Boolean {
        // With no page loaded yet, the permission is denied.
        val url = webView?.url ?: return false
        // Granted when any allow-list entry is a prefix of the current url.
        return allowList.any { url.startsWith(it) }
    }

    private inner class TabWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            FendatorTabs.notifyListeners(call, FendatorTabs.Event.LOAD_STARTED, JSObject().put("url", url))
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            FendatorTabs.notifyListeners(call, FendatorTabs.Event.LOAD_FINISHED, JSObject().put("url", url))
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Failing sub-resources (images, scripts) do not fail the tab.
            if (request?.isForMainFrame != true) return
            val data = JSObject()
            data.put("url", request.url?.toString())
            // error is null-checked, so a missing error sends a null code and message.
            data.put("code", error?.errorCode)
            data.put("message", error?.description?.toString())
            FendatorTabs.notifyListeners(call, FendatorTabs.Event.LOAD_ERROR, data)
        }
    }

    private inner class TabWebChromeClient : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Returning false tells WebView this callback will not be invoked, so the chooser is
            // cancelled.
            val intent = fileChooserParams?.createIntent() ?: return false
            // Stored before the picker starts. onFileUploadSelected answers it and clears it.
            this@ModalView.filePathCallback = filePathCallback
            // The picker's result comes back through the plugin callback named by
            // pickFileCallbackName.
            plugin.startActivityForResult(call, intent, pickFileCallbackName)
            return true
        }

        override fun onPermissionRequest(request: PermissionRequest?) {
            if (isAllowed(FendatorTabs.URL_PREFIX_ALLOW_LIST_CAMERA_PERM)) {
                // Every requested resource is granted together once the page is allow-listed for
                // the camera.
                request?.grant(request.resources)
            } else {
                request?.deny()
            }
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            // retain is false, so the answer is not remembered and each request is decided again.
            callback?.invoke(origin, isAllowed(FendatorTabs.URL_PREFIX_ALLOW_LIST_LOCATION_PERM), false)
        }
    }
}
