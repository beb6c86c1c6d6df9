package com.fendator.capacitor.util.system

import androidx.annotation.ColorInt

/**
 * Colors for a themed view.
 *
 * @param background The view's background color.
 * @param text The color of text drawn on [background].
 * @param highlight The color of highlighted elements such as buttons.
 * @param textOnHighlight The color of text drawn on [highlight].
 */
data class ColorSet(
    @ColorInt val background: Int,
    @ColorInt val text: Int,
    @ColorInt val highlight: Int,
    @ColorInt val textOnHighlight: Int,
)
