package com.telrevel.app.ui.tryon

import com.telrevel.app.domain.model.GarmentCategory
import kotlin.math.abs

/**
 * Pure-CPU body-landmark heights + garment fold geometry over a normalized [BodyProfile] — all
 * framework-free and unit-testable (no Android/MediaPipe types).
 *
 * **Heights are detected from the silhouette profile.** The body is narrowest at the waist and
 * broadest at the hips; the shoulders are where the upper torso reaches its top width. We detect
 * those three bands from the half-width profile.
 */
object BodyLandmarks {

    /** Detected body heights along the body axis, as normalized Y (0 top → 1 bottom, see [BodyProfile]). */
    data class Landmarks(
        /** Top of the body profile. */
        val topY: Float,
        /** Shoulder line — where the upper torso reaches its top width. */
        val shoulderY: Float,
        /** Waist — narrowest part of the torso between the shoulders and the hips. */
        val waistY: Float,
        /** Hips — widest part of the lower torso. */
        val hipY: Float,
        /** Bottom of the body profile. */
        val bottomY: Float,
    )

    /**
     * Detect [Landmarks] from [profile]'s half-width-by-row profile:
     *  - **shoulders**: scanning down the upper 45% of the rows, the first row whose half-width
     *    reaches [SHOULDER_FRACTION] of that section's own widest row (row 0 if that section is empty);
     *  - **hips**: the widest row in the lower half;
     *  - **waist**: the narrowest non-zero row strictly between the shoulders and the hips
     *    (the midpoint row if there is none).
     */
    fun detect(profile: BodyProfile): Landmarks {
        val halves = profile.halfWidths
        val n = halves.size
        val topY = profile.topY
        val bottomY = profile.bottomY
        val span = bottomY - topY

        // Shoulder row: the first row in the upper band (≤ 45% of the rows) that reaches
        // SHOULDER_FRACTION of the band's widest row.
        val upperEnd = maxOf(1, (n * 0.45f).toInt())
        /**
         * Row 0 is the result if the upper band has no width at all.
         */
        var shoulderIdx = 0
        var upperTopWidth = 0f
        // Top width of the upper band = its widest row.
        for (i in 0 until upperEnd) if (halves[i] > upperTopWidth) upperTopWidth = halves[i]
        if (upperTopWidth > 0f) {
            // For example, a band whose widest row is 0.20 gives cap = 0.164. The shoulder is the
            // first row at or above that.
            val cap = SHOULDER_FRACTION * upperTopWidth
            for (i in 0 until upperEnd) {
                if (halves[i] >= cap) { shoulderIdx = i; break } // first row reaching the shoulder width
            }
        }

        // Hip row: the widest row in the lower half of the body.
        val lowerStart = minOf(n - 1, (n * 0.5f).toInt())
        /**
         * With 20 rows, the upper band covers rows 0..8 and the lower half starts at row 10. The
         * shoulder row therefore never exceeds the hip row.
         */
        var hipIdx = lowerStart
        /**
         * Starting at -1 means an all-zero lower half still selects a row, namely lowerStart.
         */
        var hipWidth = -1f
        for (i in lowerStart until n) if (halves[i] > hipWidth) { hipWidth = halves[i]; hipIdx = i }

        // Waist: the narrowest non-zero row strictly between the shoulders and the hips.
        // Ties resolve toward the upper side (first minimum).
        var waistIdx = (shoulderIdx + hipIdx) / 2
        var waistWidth = Float.MAX_VALUE
        /**
         * This range is empty when hipIdx ≤ shoulderIdx + 1.
         */
        for (i in (shoulderIdx + 1) until hipIdx) {
            val w = halves[i]
            if (w > 0f && w < waistWidth) { waistWidth = w; waistIdx = i }
        }

        /**
         * The n ≤ 1 branch avoids dividing by zero.
         */
        fun yOf(i: Int): Float = if (n <= 1) topY else topY + (i.toFloat() / (n - 1)) * span
        val shoulderY = yOf(shoulderIdx)
        val hipY = yOf(hipIdx)
        // Keep waist within [shoulder, hip] so the gather curve is well-defined.
        val waistY = yOf(waistIdx).coerceIn(shoulderY, hipY)
        return Landmarks(topY = topY, shoulderY = shoulderY, waistY = waistY, hipY = hipY, bottomY = bottomY)
    }

    // ── Waist gather (upper garments) — multiplicative horizontal scale ─
    //
    // Upper clothing draws in slightly at the waist band. [waistGather] returns a horizontal scale
    // that dips below 1.0 around the waist landmark and tapers linearly back to 1.0 at the band
    // edges, so outside the band the warp is identity.

    /**
     * Fraction of horizontal narrowing applied AT the waist for [UPPER_BODY]/[DRESS] at full
     * gather strength. 0.06 = the cloth draws in a little where it gathers at the waist.
     */
    const val MAX_WAIST_GATHER = 0.06f

    /**
     * Vertical half-extent of the gather band in normalized Y: the narrowing blends in over this
     * distance on either side of the waist landmark, so there is no hard band edge.
     */
    const val WAIST_WINDOW = 0.10f

    /**
     * Fraction of the upper band's widest row (≤ 45% down the body, see [detect]) at which the
     * shoulder line sits: the first row reaching 82% of that width.
     */
    const val SHOULDER_FRACTION = 0.82f

    /** True for garments whose torso geometry gathers at the waist: upper-body garments and dresses. */
    fun gathersAtWaist(category: GarmentCategory): Boolean =
        category == GarmentCategory.UPPER_BODY || category == GarmentCategory.DRESS

    /**
     * The waist **gather scale** applied to the horizontal garment axis (1.0 = neutral / no
     * narrowing) — exactly 1.0 outside the waist band, so the warp is identity there.
     *
     * [gathered] = [gathersAtWaist]. [amount] is the gather strength, clamped to 0..1
     * (0 = no gather → exactly 1.0).
     *
     * The narrowing is strongest AT the waist landmark ([l]`.waistY`), where the scale is
     * `1 - MAX_WAIST_GATHER·amount`, and tapers linearly to 1.0 at [WAIST_WINDOW] above and below it.
     */
    fun waistGather(yNorm: Float, l: Landmarks, gathered: Boolean, amount: Float): Float {
        if (!gathered) return 1f
        val a = amount.coerceIn(0f, 1f)
        // An amount of 0 or less must return exactly 1.0, not a value a rounding step away from
        // it.
        if (a <= 0f) return 1f
        val dy = abs(yNorm - l.waistY)
        if (dy >= WAIST_WINDOW) return 1f // outside the band: untouched (identity scale)
        // Linear taper: 1 at the waist landmark, 0 at the window edge.
        val t = dy / WAIST_WINDOW
        // For example, waistY 0.5, yNorm 0.55 and amount 1 give t = 0.5 and a scale of 1 - 0.06 ×
        // 0.5 = 0.97. At the waist itself the scale is 0.94.
        val taper = 1f - t
        return 1f - MAX_WAIST_GATHER * a * taper
    }

    // ── Garment fold / crease geometry (upper garments) ─────────────

    /**
     * [count] horizontal fold positions spaced evenly strictly inside ([left], [right]).
     * Empty if [count] ≤ 0 or the span is at most 1.
     */
    fun foldColumns(left: Float, right: Float, count: Int): FloatArray {
        // A span of 1 or less yields no folds, whatever the count.
        if (count <= 0 || right - left <= 1f) return FloatArray(0)
        val width = right - left
        // Dividing by count + 1 keeps every fold off both edges. For example, left 0, right 100
        // and count 3 give 25, 50 and 75.
        return FloatArray(count) { i -> left + width * (i + 1f) / (count + 1f) }
    }
}
