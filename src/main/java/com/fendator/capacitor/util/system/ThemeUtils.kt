package com.fendator.capacitor.util.system

import android.graphics.Color

/**
 * The app's native theme colors.
 */
object ThemeUtils {

    /**
     * Dark text on a white background, and a blue highlight carrying white text.
     */
    fun getColorSet(): ColorSet = ColorSet(
        background = Color.WHITE,
        text = Color.parseColor("#212121"),
        highlight = Color.parseColor("#1565C0"),
        textOnHighlight = Color.WHITE,
    )
}
