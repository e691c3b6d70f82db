package com.telrevel.app.imaging

import kotlin.math.roundToInt

/**
 * Mask refinement + foreground colour decontamination — the other half of a
 * *clean* cutout. After the matting network predicts an alpha matte, the raw
 * border usually carries two artefacts:
 *
 *  - **Background fringe:** pixels along the subject's silhouette blend
 *    foreground and background, so painting them over a new backdrop leaves the
 *    old background colour visible as a halo ("green screen edge"). Fix by
 *    decontaminating each edge pixel's colour toward the foreground.
 *  - **Ragged edges:** the threshold-free matte still has speckle and a needlessly
 *    hard step. Fix by eroding the outer rim slightly and blurring (feathering)
 *    the alpha for a natural falloff.
 *
 * [decontaminate] uses the standard compositing inverse
 * `F = (C − (1 − α)·B) / α`, recovering an estimate of the true foreground from
 * the observed colour `C`, the known backdrop `B`, and alpha `α`. It applies only
 * where `0 < α < 1` (partial coverage); fully opaque foreground keeps its colour
 * untouched.
 *
 * The functions are deterministic and take flat ARGB/alpha arrays so they are
 * fully JVM-unit-testable.
 */
object MatteRefine {

    /** Decontaminated colour + refined alpha for one image. All arrays are row-major, length `w*h`. */
    class Refined(
        /** Packed RGB colour (alpha bits cleared). */
        val color: IntArray,
        /** Refined alpha 0–255 (post erode + feather). */
        val alpha: IntArray,
        val width: Int,
        val height: Int,
    )

    fun refine(
        color: IntArray,
        alpha: IntArray,
        width: Int,
        height: Int,
        bgColor: Int,
        erodeRadius: Int = 1,
        featherRadius: Int = 1,
        decontaminateEdges: Boolean = true,
    ): Refined {
        /**
         * Erosion runs before feathering so the blur spreads from the shrunk rim. Swapping the two
         * would let the min filter eat the soft falloff back into a hard step. Decontamination
         * then uses this final alpha.
         */
        var a = alpha
        if (erodeRadius > 0) a = erode(a, width, height, erodeRadius)
        if (featherRadius > 0) a = feather(a, width, height, featherRadius)
        val c = if (decontaminateEdges) decontaminate(color, a, width, height, bgColor) else stripAlpha(color)
        return Refined(c, a, width, height)
    }

    /** Min-filter erosion with a (2r+1)² box — shrinks the matte inward by ~r px. */
    fun erode(alpha: IntArray, width: Int, height: Int, radius: Int): IntArray {
        // Even the no-op path returns a copy, so the result never aliases the input array.
        if (radius <= 0 || width <= 0 || height <= 0) return alpha.copyOf()
        val tmp = IntArray(alpha.size)
        // Horizontal min.
        for (y in 0 until height) {
            val row = y * width
            for (x in 0 until width) {
                // The window is clamped to the image, so outside pixels never count as transparent
                // and borders are not eroded from beyond the frame.
                val lo = maxOf(0, x - radius); val hi = minOf(width - 1, x + radius)
                // 255 is the top of the alpha range, so any sample lowers it.
                var m = 255
                for (k in lo..hi) { val v = alpha[row + k]; if (v < m) m = v }
                tmp[row + x] = m
            }
        }
        // Vertical min.
        val out = IntArray(alpha.size)
        for (x in 0 until width) {
            for (y in 0 until height) {
                val lo = maxOf(0, y - radius); val hi = minOf(height - 1, y + radius)
                var m = 255
                for (k in lo..hi) { val v = tmp[k * width + x]; if (v < m) m = v }
                out[y * width + x] = m
            }
        }
        return out
    }

    /** Separable box blur of the alpha (approximates a Gaussian falloff). */
    fun feather(alpha: IntArray, width: Int, height: Int, radius: Int): IntArray {
        if (radius <= 0 || width <= 0 || height <= 0) return alpha.copyOf()
        val tmp = IntArray(alpha.size)
        for (y in 0 until height) {
            val row = y * width
            for (x in 0 until width) {
                val lo = maxOf(0, x - radius); val hi = minOf(width - 1, x + radius)
                var sum = 0
                for (k in lo..hi) sum += alpha[row + k]
                // The window is clamped at the borders, so edge pixels average fewer samples
                // rather than implicit zeros. Integer division truncates: 255,255,0 gives 170, and
                // 255,0,0 gives 85.
                tmp[row + x] = sum / (hi - lo + 1)
            }
        }
        val out = IntArray(alpha.size)
        for (x in 0 until width) {
            for (y in 0 until height) {
                val lo = maxOf(0, y - radius); val hi = minOf(height - 1, y + radius)
                var sum = 0
                for (k in lo..hi) sum += tmp[k * width + x]
                out[y * width + x] = sum / (hi - lo + 1)
            }
        }
        return out
    }

    /**
     * Recovers foreground colour on partial-coverage pixels:
     * `F = (C − (1−α)·B) / α`, clamped to 0–255. Fully transparent/opaque pixels
     * keep their colour (with the alpha bits cleared).
     */
    fun decontaminate(color: IntArray, alpha: IntArray, width: Int, height: Int, bgColor: Int): IntArray {
        val br = (bgColor ushr 16) and 0xFF
        val bg = (bgColor ushr 8) and 0xFF
        val bb = bgColor and 0xFF
        val out = IntArray(color.size)
        for (i in color.indices) {
            val a = alpha[i]
            val c = color[i]
            // Alpha 0 would divide by zero. At alpha 255, inv is 0 and the formula returns C
            // unchanged, so both ends just keep the colour.
            if (a >= 255 || a <= 0) {
                out[i] = 0xFFFFFF and c
                continue
            }
            val af = a / 255f
            val inv = 1f - af
            val cr = (c ushr 16) and 0xFF
            val cg = (c ushr 8) and 0xFF
            val cb = c and 0xFF
            // Example with B=255, C=200 and alpha 128: af≈0.502 and inv≈0.498, giving
            // (200−127.0)/0.502≈145. With B=0 the same pixel gives ≈398, which is clamped to 255.
            val fr = ((cr - inv * br) / af).roundToInt().coerceIn(0, 255)
            val fg = ((cg - inv * bg) / af).roundToInt().coerceIn(0, 255)
            val fb = ((cb - inv * bb) / af).roundToInt().coerceIn(0, 255)
            out[i] = (fr shl 16) or (fg shl 8) or fb
        }
        return out
    }

    private fun stripAlpha(color: IntArray): IntArray {
        val out = IntArray(color.size)
        for (i in color.indices) out[i] = color[i] and 0xFFFFFF
        return out
    }
}
