package com.telrevel.app.imaging

import android.graphics.Bitmap
import com.telrevel.app.ui.tryon.BodyProfile

/**
 * Measures a body silhouette from a rendered figure's alpha: between the first and last opaque rows,
 * each sampled row gives the centre and half-width of its body width as fractions of the bitmap
 * width (0 where the row is empty); topY and bottomY are fractions of its height. The body width is
 * the contiguous opaque run that holds the row's centre column, or the run nearest to it when the
 * centre pixel is clear (between the legs), so an arm apart from the torso is left out.
 */
object BodyProfileExtractor {

    const val SAMPLES = 32
    const val MIN_ALPHA = 128

    /** Null when the bitmap has fewer than two opaque rows. */
    fun extract(bitmap: Bitmap): BodyProfile? {
        val w = bitmap.width
        val h = bitmap.height
        val px = IntArray(w * h)
        bitmap.getPixels(px, 0, w, 0, 0, w, h)
        val mid = w / 2
        fun extent(y: Int): IntArray? {
            var best: IntArray? = null
            var bestDistance = Int.MAX_VALUE
            var x = 0
            while (x < w) {
                if ((px[y * w + x] ushr 24) < MIN_ALPHA) { x++; continue }
                val left = x
                while (x + 1 < w && (px[y * w + x + 1] ushr 24) >= MIN_ALPHA) x++
                val distance = maxOf(left - mid, mid - x, 0)
                if (distance < bestDistance) { best = intArrayOf(left, x); bestDistance = distance }
                x++
            }
            return best
        }
        val top = (0 until h).firstOrNull { extent(it) != null } ?: return null
        val bottom = (h - 1 downTo 0).first { extent(it) != null }
        if (bottom <= top) return null
        val centers = FloatArray(SAMPLES)
        val halfWidths = FloatArray(SAMPLES)
        for (i in 0 until SAMPLES) {
            val y = top + (bottom - top) * i / (SAMPLES - 1)
            val e = extent(y) ?: continue
            centers[i] = (e[0] + e[1] + 1) / 2f / w
            halfWidths[i] = (e[1] - e[0] + 1) / 2f / w
        }
        return BodyProfile(top.toFloat() / h, (bottom + 1).toFloat() / h, centers, halfWidths)
    }
}
