package com.telrevel.app.imaging

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Iterative, hands-on cutout refinement. Holds the color of a cutout plus a
 * per-pixel edit override ([KEEP]/[ERASE]) and a tone [sensitivity]. The final
 * alpha composites the auto mask with the override and a sensitivity shift:
 *
 *  - sensitivity > 0.5 pulls background to transparent more aggressively.
 *  - sensitivity < 0.5 keeps more boundary pixels opaque.
 *  - erase/keep brushes mark a circular area; flood-erase removes a
 *    contiguous tone-similar region in one tap; reset can be undone.
 *
 * A small history of override snapshots enables undo.
 */
class CutoutEditor(
    val width: Int,
    val height: Int,
    private val color: IntArray,
    private val baseline: IntArray,
    private val maxHistory: Int = 24,
) {
    /**
     * 0 means no override, so the baseline alpha adjusted by sensitivity applies.
     */
    private val override = ByteArray(width * height)
    private val history = ArrayDeque<ByteArray>()

    var sensitivity: Float = 0.5f
        set(value) {
            field = value.coerceIn(0f, 1f)
        }

    val canUndo: Boolean get() = history.isNotEmpty()

    fun beginStroke() {
        // The snapshot is taken before the change, so undo restores the state before this stroke;
        // past maxHistory the oldest snapshot is dropped.
        history.addLast(override.copyOf())
        while (history.size > maxHistory) history.removeFirst()
    }

    fun undo(): Boolean {
        val previous = history.removeLastOrNull() ?: return false
        previous.copyInto(override)
        return true
    }

    fun reset() {
        // Reset snapshots first so it can be undone. Sensitivity is not part of the snapshot, so
        // undo does not bring it back.
        beginStroke()
        override.fill(0)
        sensitivity = 0.5f
    }

    /** Paint a circular mark at (cx, cy). [restore] true = KEEP, false = ERASE. */
    fun paint(cx: Int, cy: Int, radius: Int, restore: Boolean) {
        val mark = if (restore) KEEP else ERASE
        val r = radius.coerceAtLeast(1)
        val r2 = r * r
        val x0 = (cx - r).coerceAtLeast(0)
        val x1 = (cx + r).coerceAtMost(width - 1)
        val y0 = (cy - r).coerceAtLeast(0)
        val y1 = (cy + r).coerceAtMost(height - 1)
        for (y in y0..y1) {
            val dy = y - cy
            val rowOffset = y * width
            for (x in x0..x1) {
                val dx = x - cx
                if (dx * dx + dy * dy <= r2) override[rowOffset + x] = mark
            }
        }
    }

    /**
     * Erase a contiguous region of tone-similar, currently visible color starting
     * at (sx, sy). Useful for removing a large uniform background region in one tap.
     */
    fun floodErase(sx: Int, sy: Int, tolerance: Int = 28) {
        if (sx !in 0 until width || sy !in 0 until height) return
        val n = width * height
        val seed = sy * width + sx
        val sc = color[seed]
        val sr = (sc ushr 16) and 0xFF
        val sg = (sc ushr 8) and 0xFF
        val sb = sc and 0xFF
        // Alpha is captured once before filling, so pixels erased during this fill still count as
        // visible for matching; the visited set stops revisits.
        val base = currentAlpha()
        // A seed that is already transparent erases nothing.
        if (!matchesSeed(base, sr, sg, sb, tolerance, seed)) return

        val visited = BooleanArray(n)
        // A pixel is pushed only once, right after it is first marked visited, so a stack of n
        // entries cannot overflow.
        val stack = IntArray(n)
        var top = 0
        stack[top++] = seed
        visited[seed] = true
        override[seed] = ERASE

        while (top > 0) {
            val idx = stack[--top]
            val px = idx % width
            val py = idx / width
            if (px > 0 && !visited[idx - 1]) { visited[idx - 1] = true
                if (matchesSeed(base, sr, sg, sb, tolerance, idx - 1)) { override[idx - 1] = ERASE; stack[top++] = idx - 1 } }
            if (px < width - 1 && !visited[idx + 1]) { visited[idx + 1] = true
                if (matchesSeed(base, sr, sg, sb, tolerance, idx + 1)) { override[idx + 1] = ERASE; stack[top++] = idx + 1 } }
            if (py > 0 && !visited[idx - width]) { visited[idx - width] = true
                if (matchesSeed(base, sr, sg, sb, tolerance, idx - width)) { override[idx - width] = ERASE; stack[top++] = idx - width } }
            if (py < height - 1 && !visited[idx + width]) { visited[idx + width] = true
                if (matchesSeed(base, sr, sg, sb, tolerance, idx + width)) { override[idx + width] = ERASE; stack[top++] = idx + width } }
        }
    }

    private fun matchesSeed(base: IntArray, sr: Int, sg: Int, sb: Int, tol: Int, i: Int): Boolean {
        if (base[i] == 0) return false
        val c = color[i]
        val cr = (c ushr 16) and 0xFF
        val cg = (c ushr 8) and 0xFF
        val cb = c and 0xFF
        // This uses the largest single-channel difference: a seed of (200,200,200) against
        // (220,190,205) gives 20, which is within the default 28.
        return abs(cr - sr).coerceAtLeast(abs(cg - sg)).coerceAtLeast(abs(cb - sb)) <= tol
    }

    /** Current per-pixel alpha (0..255) incorporating override + sensitivity. */
    fun currentAlpha(): IntArray {
        val n = width * height
        val out = IntArray(n)
        // Sensitivity is clamped to 0..1, so delta is in -0.5..0.5 and 1 - k in adjust never
        // reaches zero.
        val delta = sensitivity - 0.5f
        for (i in 0 until n) {
            out[i] = when (override[i]) {
                ERASE -> 0
                KEEP -> 255
                else -> adjust(baseline[i], delta)
            }
        }
        return out
    }

    /** Packed ARGB_8888 preview of the current state. */
    fun toArgb(): IntArray {
        val alpha = currentAlpha()
        val out = IntArray(alpha.size)
        // Any alpha in color is discarded and replaced with the computed alpha.
        for (i in alpha.indices) out[i] = (alpha[i] shl 24) or (color[i] and 0x00FFFFFF)
        return out
    }

    /** Final export alpha: current state composited with a light feather. */
    fun exportArgb(): IntArray {
        val feathered = MatteRefine.feather(currentAlpha(), width, height, 1)
        val out = IntArray(feathered.size)
        for (i in feathered.indices) {
            val a = feathered[i].coerceIn(0, 255)
            out[i] = (a shl 24) or (color[i] and 0x00FFFFFF)
        }
        return out
    }

    /**
     * With delta 0.25, base 128 (a ≈ 0.502) maps to (0.502 - 0.25) / 0.75 ≈ 0.336, giving 86. With
     * delta -0.25 it maps to 0.502 / 0.75 ≈ 0.669, giving 171.
     */
    private fun adjust(base: Int, delta: Float): Int {
        if (delta == 0f) return base
        val a = base / 255f
        return when {
            delta > 0f -> {
                val k = delta
                ((a - k) / (1f - k)).coerceIn(0f, 1f)
            }
            else -> {
                val k = -delta
                (a / (1f - k)).coerceIn(0f, 1f)
            }
        }.let { (it * 255f).roundToInt().coerceIn(0, 255) }
    }

    private companion object {
        /**
         * Both values must stay nonzero, because 0 is the "no override" state of a fresh array.
         */
        const val KEEP: Byte = 2
        const val ERASE: Byte = 1
    }
}
