package com.fendator.capacitor.util.view

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * Shows a centered spinner over the whole activity content; while shown, it takes the touches so
 * the content below cannot be used.
 */
class ActivityLoadingIndicatorView(private val activity: Activity) : LoadingIndicatorView {

    private val overlay: FrameLayout by lazy {
        FrameLayout(activity).apply {
            setBackgroundColor(OVERLAY_COLOR)
            isClickable = true
            addView(
                ProgressBar(activity).apply { isIndeterminate = true },
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }
    }

    override fun show() {
        activity.runOnUiThread {
            if (overlay.parent == null) {
                activity.addContentView(
                    overlay,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                )
            }
        }
    }

    override fun hide() {
        activity.runOnUiThread {
            (overlay.parent as? ViewGroup)?.removeView(overlay)
        }
    }

    private companion object {
        /**
         * About 25% opacity black, dimming the content behind the spinner.
         */
        val OVERLAY_COLOR = Color.argb(0x40, 0, 0, 0)
    }
}
