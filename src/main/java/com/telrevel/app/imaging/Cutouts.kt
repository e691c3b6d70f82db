/*
 * Pure helpers a segmenter calls in sequence: shrink the source to a working size, then copy
 * row-major color and an optional alpha into a cropped ARGB_8888 bitmap whose bounds may be
 * widened by padding, with an aspect-ratio guess at the category. Bounds are treated as half-open,
 * so right and bottom are exclusive, and every index assumes arrays of exactly width times height
 * entries.
 */
package com.telrevel.app.imaging

import android.graphics.Bitmap
import com.telrevel.app.domain.model.GarmentCategory
import kotlin.math.roundToInt

/**
 * Shared output construction for segmenters: scale the working bitmap down
 * to a bounded resolution, build the alpha from the computed mask, and crop
 * to the garment bounds.
 */
object Cutouts {

    fun guessCategory(width: Int, height: Int): GarmentCategory {
        // Only a crop whose height is at least 1.85 times its width counts as a dress: 400x800
        // gives ratio 2.0 and DRESS, while 600x900 gives 1.5 and UPPER_BODY.
        val ratio = height.toFloat() / width
        return when {
            ratio >= 1.85f -> GarmentCategory.DRESS
            else -> GarmentCategory.UPPER_BODY
        }
    }

    fun scaleForWork(src: Bitmap, maxWorkingDimen: Int): Bitmap {
        val longest = maxOf(src.width, src.height)
        // Returns the same instance when no downscale is needed, so callers must compare identity
        // before recycling the result.
        if (longest <= maxWorkingDimen) return src
        // Example: 3000x2000 with a limit of 1024 gives scale 0.3413 and a 1024x683 bitmap,
        // keeping the aspect ratio.
        val scale = maxWorkingDimen.toFloat() / longest
        val nw = (src.width * scale).roundToInt().coerceAtLeast(1)
        val nh = (src.height * scale).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, nw, nh, true)
    }

    fun padBounds(b: PixelBounds, width: Int, height: Int, padFraction: Float): PixelBounds {
        // Padding is a fraction of the whole image, not of the bounds: width 1000 at 0.04 adds 40
        // px per side, clamped to 0..width.
        val padX = (width * padFraction).roundToInt()
        val padY = (height * padFraction).roundToInt()
        return PixelBounds(
            (b.left - padX).coerceAtLeast(0),
            (b.top - padY).coerceAtLeast(0),
            (b.right + padX).coerceAtMost(width),
            (b.bottom + padY).coerceAtMost(height),
        )
    }

    fun computeBounds(alpha: IntArray, width: Int, height: Int, threshold: Int = 16): PixelBounds {
        var minX = width
        var minY = height
        var maxX = -1
        var maxY = -1
        for (y in 0 until height) {
            val row = y * width
            for (x in 0 until width) {
                if (alpha[row + x] >= threshold) {
                    if (x < minX) minX = x
                    if (y < minY) minY = y
                    if (x > maxX) maxX = x
                    if (y > maxY) maxY = y
                }
            }
        }
        // If no pixel reaches the threshold, maxX stays -1 and an empty box results; otherwise the
        // +1 makes right and bottom exclusive.
        return if (maxX < 0) PixelBounds(0, 0, 0, 0) else PixelBounds(minX, minY, maxX + 1, maxY + 1)
    }

    fun coverage(alpha: IntArray, threshold: Int = 128): Float {
        if (alpha.isEmpty()) return 0f
        var fg = 0
        // Counts entries at or above the threshold; the result is that count over the array
        // length.
        for (a in alpha) if (a >= threshold) fg++
        return fg.toFloat() / alpha.size
    }

    /** Composite color+alpha into an ARGB bitmap, cropped to [bounds]. */
    fun buildBitmap(
        color: IntArray,
        alpha: IntArray?,
        width: Int,
        height: Int,
        bounds: PixelBounds,
    ): Bitmap {
        // Sizes of zero or less are raised to 1 so createBitmap always gets a positive size.
        val cw = bounds.width.coerceAtLeast(1)
        val ch = bounds.height.coerceAtLeast(1)
        val out = IntArray(cw * ch)
        for (y in 0 until ch) {
            val srcY = bounds.top + y
            for (x in 0 until cw) {
                val srcX = bounds.left + x
                val si = srcY * width + srcX
                val c = color[si] and 0x00FFFFFF
                // Null alpha makes each pixel fully opaque; given alpha is clamped so the shift
                // cannot spill past the top byte.
                val a = if (alpha != null) alpha[si].coerceIn(0, 255) else 0xFF
                out[y * cw + x] = (a shl 24) or c
            }
        }
        return Bitmap.createBitmap(out, cw, ch, Bitmap.Config.ARGB_8888)
    }
}
