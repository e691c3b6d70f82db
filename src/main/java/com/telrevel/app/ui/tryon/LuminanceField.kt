package com.telrevel.app.ui.tryon

import kotlin.math.roundToInt

/**
 * Coarse grid of luminance multipliers in [0,1], sampled bilinearly.
 *
 * Plain Kotlin, so it's unit-testable off-device.
 */
class LuminanceField private constructor(
    val cols: Int,
    val rows: Int,
    /** Row-major [cols x rows] multipliers, clamped to [0,1]. */
    val multipliers: FloatArray,
) {
    init {
        // Enforced for every instance, including those built by fromRaw.
        require(cols >= 1 && rows >= 1) { "grid must be at least 1x1" }
        require(multipliers.size == cols * rows) { "multipliers must be cols*rows" }
    }

    /** Bilinear multiplier at normalized coords (u, v) ∈ [0,1]. */
    fun sample(u: Float, v: Float): Float {
        // Map to continuous grid space (cell centers at 0..cols-1).
        val fx = u.coerceIn(0f, 1f) * (cols - 1)
        // With one column or row this is always 0, so sampling along that axis is constant.
        val fy = v.coerceIn(0f, 1f) * (rows - 1)
        val x0 = fx.toInt().coerceIn(0, cols - 1)
        val y0 = fy.toInt().coerceIn(0, rows - 1)
        // Clamped at the last cell, so u or v = 1 reads the edge cell with no out-of-range index.
        val x1 = (x0 + 1).coerceAtMost(cols - 1)
        val y1 = (y0 + 1).coerceAtMost(rows - 1)
        val tx = fx - x0
        val ty = fy - y0
        val a = multipliers[y0 * cols + x0]
        val b = multipliers[y0 * cols + x1]
        val c = multipliers[y1 * cols + x0]
        val d = multipliers[y1 * cols + x1]
        val top = a + (b - a) * tx
        val bot = c + (d - c) * tx
        return top + (bot - top) * ty
    }

    /** The multiplier grid as opaque gray ARGB (gray = round(m·255)). */
    fun toGrayArgb(): IntArray {
        val out = IntArray(multipliers.size)
        for (i in multipliers.indices) {
            // Example: 0.5 → round(127.5) = 128.
            val g = (multipliers[i] * 255f).roundToInt().coerceIn(0, 255)
            out[i] = (0xFF shl 24) or (g shl 16) or (g shl 8) or g
        }
        return out
    }

    companion object {
        /** Raw value marking a cell with no body. */
        const val NO_BODY = -1f

        /**
         * Turn a raw per-cell grid into a [0,1] luminance multiplier grid. Valid
         * cells are normalized by the largest valid value and mapped to
         * `1 - (1 - r) * strength`; [NO_BODY] cells, or every cell when no
         * positive value exists, stay at exactly 1.0.
         */
        fun fromRaw(
            raw: FloatArray,
            cols: Int,
            rows: Int,
            strength: Float,
        ): LuminanceField {
            require(raw.size == cols * rows) { "raw must be cols*rows" }
            val L = strength.coerceIn(0f, 1f)
            var maxRaw = 0f
            // NO_BODY cells are left out of the maximum. Because the search starts at 0, a grid
            // with no positive value leaves maxRaw at 0.
            for (v in raw) if (v != NO_BODY && v > maxRaw) maxRaw = v
            val mult = FloatArray(raw.size)
            for (i in raw.indices) {
                val v = raw[i]
                mult[i] = if (v == NO_BODY || maxRaw <= 0f) {
                    1f // no body / no signal → neutral
                } else {
                    // Example: maxRaw 4, v 2, strength 0.5 gives depth 0.5 and a multiplier of 1 −
                    // 0.5·0.5 = 0.75.
                    val depth = (v / maxRaw).coerceIn(0f, 1f)
                    (1f - (1f - depth) * L).coerceIn(0f, 1f)
                }
            }
            return LuminanceField(cols, rows, mult)
        }
    }
}
