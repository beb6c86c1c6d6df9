package com.fendator.capacitor.util.view

import android.content.Context
import android.util.TypedValue
import android.view.View
import kotlin.math.roundToInt

/**
 * Duration of [hideWithAnimation]'s fade out, in milliseconds.
 */
private const val HIDE_ANIMATION_DURATION = 300L

/**
 * Converts [dp] density-independent pixels to whole pixels on this context's display.
 */
fun Context.dpToPixel(dp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).roundToInt()

/**
 * Fades the view out and then sets it GONE. Must be called on the main thread.
 */
fun View.hideWithAnimation() {
    animate()
        .alpha(0f)
        .setDuration(HIDE_ANIMATION_DURATION)
        .withEndAction { visibility = View.GONE }
        .start()
}
