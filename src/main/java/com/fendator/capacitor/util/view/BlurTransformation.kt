package com.fendator.capacitor.util.view

import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation
import kotlin.math.roundToInt

/**
 * Coil transformation that blurs the image with a box blur.
 *
 * @param radius The blur radius, in pixels of the scaled image.
 * @param sampling The factor the image is scaled by before blurring (0.5 halves it), which makes
 * the blur cheaper and wider.
 */
class BlurTransformation(
    private val radius: Int,
    private val sampling: Float,
) : Transformation {

    override val cacheKey: String = "${BlurTransformation::class.java.name}-$radius-$sampling"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        val width = (input.width * sampling).roundToInt().coerceAtLeast(1)
        val height = (input.height * sampling).roundToInt().coerceAtLeast(1)
        // A software ARGB copy: hardware bitmaps cannot be read pixel by pixel.
        val software = if (input.config == Bitmap.Config.ARGB_8888) input else input.copy(Bitmap.Config.ARGB_8888, false)
        val scaled = Bitmap.createScaledBitmap(software, width, height, true)

        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        val buffer = IntArray(pixels.size)
        // Horizontal pass into the buffer, then vertical pass back into pixels.
        for (row in 0 until height) {
            blurLine(pixels, buffer, row * width, 1, width)
        }
        for (column in 0 until width) {
            blurLine(buffer, pixels, column, width, height)
        }

        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        output.setPixels(pixels, 0, width, 0, 0, width, height)
        return output
    }

    /**
     * Averages each pixel of one row or column with the [radius] pixels on either side, using a
     * running sum; pixels past the edges repeat the edge pixel.
     */
    private fun blurLine(source: IntArray, target: IntArray, start: Int, step: Int, length: Int) {
        val window = 2 * radius + 1
        fun pixelAt(index: Int) = source[start + index.coerceIn(0, length - 1) * step]

        var alpha = 0
        var red = 0
        var green = 0
        var blue = 0
        for (offset in -radius..radius) {
            val pixel = pixelAt(offset)
            alpha += pixel ushr 24
            red += (pixel shr 16) and 0xFF
            green += (pixel shr 8) and 0xFF
            blue += pixel and 0xFF
        }

        for (index in 0 until length) {
            target[start + index * step] =
                ((alpha / window) shl 24) or ((red / window) shl 16) or ((green / window) shl 8) or (blue / window)

            val leaving = pixelAt(index - radius)
            val entering = pixelAt(index + radius + 1)
            alpha += (entering ushr 24) - (leaving ushr 24)
            red += ((entering shr 16) and 0xFF) - ((leaving shr 16) and 0xFF)
            green += ((entering shr 8) and 0xFF) - ((leaving shr 8) and 0xFF)
            blue += (entering and 0xFF) - (leaving and 0xFF)
        }
    }
}
