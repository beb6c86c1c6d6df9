/*
 * Shows caller-supplied content in a modal AlertDialog sized to the host Activity's visible area,
 * optionally drawn behind the status bar. The FrameLayout overload wraps its content in a vertical
 * LinearLayout and passes it to the LinearLayout overload. That overload hides the keyboard, sets
 * minimum sizes, builds and styles the dialog, and shows it. showStatusBar, hideStatusBar and
 * close all act on the dialog stored by open, so they must run only after open has assigned it.
 */
package com.fendator.capacitor.util.view

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.system.FendatorSystem
import com.fendator.capacitor.util.system.SystemCallUtils

class ModalAlertDialog(private val layoutBehindStatusBar: Boolean = false) {

    /**
     * Replaced on every open call, so the status bar methods and close act on the most recently
     * opened dialog.
     */
    private lateinit var alertDialog: AlertDialog

    fun open(contentLayout: FrameLayout, hostActivity: Activity): AlertDialog {
        val parentLayout = LinearLayout(hostActivity)
        parentLayout.orientation = LinearLayout.VERTICAL
        parentLayout.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Weight 1 with MATCH_PARENT lets the wrapped content fill the whole vertical parent.
        parentLayout.addView(
            contentLayout,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        )

        return open(parentLayout, hostActivity)
    }

    fun open(contentLayout: LinearLayout, hostActivity: Activity): AlertDialog {
        /**
         * Dismiss keyboard
         */
        val view = hostActivity.currentFocus
        // Runs only when some view in the host has focus; if the service lookup fails, the safe
        // cast yields null and the keyboard step is skipped.
        view?.let { v ->
            val imm = hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(v.windowToken, 0)
        }

        /**
         * Set min content size
         */
        val rect = Rect()
        val window: Window = hostActivity.window
        // The visible display frame excludes areas covered by system bars, and its size becomes
        // the content's minimum width and height.
        window.decorView.getWindowVisibleDisplayFrame(rect)
        // Added only when drawing behind the status bar, since the visible frame excludes that
        // strip. Example: height 24 at density 2.75 gives 66 extra pixels.
        val statusHeight =
            if (layoutBehindStatusBar) (FendatorSystem.statusBarHeight ?: 0) * (FendatorSystem.screenDensity ?: 1f) else 0f
        val minWidth = rect.width()
        val minHeight = rect.height() + statusHeight.toInt()
        contentLayout.minimumWidth = minWidth
        contentLayout.minimumHeight = minHeight

        /**
         * Create AlertDialog
         */
        val alertDialogStyle =
            if (layoutBehindStatusBar) R.style.BrowserDialog_BehindStatusBar else R.style.BrowserDialog
        val builder = AlertDialog.Builder(hostActivity, alertDialogStyle)
        builder.setView(contentLayout)

        alertDialog = builder.create()

        /**
         * Animate
         */
        alertDialog.window?.let { currentWindow ->
            currentWindow.setWindowAnimations(R.style.SlidingDialogAnimation)
            // Posting to the decor view defers this second call until after the current work,
            // including show(), so the animation is set again once the window exists.
            currentWindow.decorView.post {
                currentWindow.setWindowAnimations(R.style.SlidingDialogAnimation)
            }
        }

        // Returning true consumes every key, not just back. Back acts only on ACTION_UP, so each
        // press triggers onBackPressed once.
        alertDialog.setOnKeyListener { _, keyCode, event ->
            // System back button pressed
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                alertDialog.onBackPressed()
            }

            true
        }

        // Runs before show(), so the status bar state is requested while the dialog is being
        // displayed.
        if (layoutBehindStatusBar) {
            showStatusBar()
        }

        alertDialog.show()

        return alertDialog
    }

    fun showStatusBar() {
        onMainThread {
            alertDialog.window?.let { currentWindow ->
                if (SystemCallUtils.isMinSdk30()) {
                    currentWindow.insetsController?.show(WindowInsets.Type.statusBars())
                    currentWindow.insetsController?.systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                } else {
                    currentWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
            }
        }
    }

    fun hideStatusBar() {
        onMainThread {
            alertDialog.window?.let { currentWindow ->
                if (SystemCallUtils.isMinSdk30()) {
                    currentWindow.insetsController?.hide(WindowInsets.Type.statusBars())
                } else {
                    currentWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
            }
        }
    }

    /**
     * Goes through the same onBackPressed path as the back key handled in open.
     */
    fun close() {
        alertDialog.onBackPressed()
    }
}
