package com.telrevel.app.ui.tryon

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * A solid, simplified 3D model of the person's torso, built by stacking horizontal cross-sections
 * along the body's height. Every vertical row carries its own centre, half-width and column
 * roundness, so the warp follows the real silhouette and the lighting can use a 3D normal.
 *
 * Framework-free and fully unit-testable (no Android/MediaPipe types).
 *
 * @param topY        normalized Y of the top rim (row 0).
 * @param bottomY     normalized Y of the bottom rim (row [centers].size - 1).
 * @param centers     horizontal centre of the torso per row, 0..1 frame fraction.
 * @param halfWidths  horizontal half-width per row, frame fraction; **0 = no body there**.
 * @param roundness   cylindrical column roundness per row; 1 = fully round (cylindrical), smaller =
 *                    flatter. Clamped to 0..1 where it is used.
 * @param ao          per-row ambient occlusion, 0 (shadowed) .. 1 (lit), parallel to [centers] and
 *                    interpolated by [aoAt].
 * @param depthRatio  the front-to-side ratio (depth / half-width); scales the front/side depth
 *                    returned by [surfaceAt]. Must be positive.
 */
data class BodyGeometry(
    val topY: Float,
    val bottomY: Float,
    val centers: FloatArray,
    val halfWidths: FloatArray,
    val roundness: FloatArray,
    val ao: FloatArray,
    val depthRatio: Float,
) {
    /**
     * The arrays must match in length because every lookup reads rows i and i + 1 from all four of
     * them. At least 2 rows are needed so that such a pair always exists.
     */
    init {
        require(centers.size >= 2) { "geometry needs at least 2 rows" }
        require(halfWidths.size == centers.size) { "halfWidths must be parallel to centers" }
        require(roundness.size == centers.size) { "roundness must be parallel to centers" }
        require(ao.size == centers.size) { "ao must be parallel to centers" }
        // A strictly positive span keeps the division by span in crossSectionAt and aoAt finite.
        require(bottomY > topY) { "bottomY must be below topY" }
        require(depthRatio > 0f) { "depthRatio must be positive" }
    }

    /** Number of vertical rows in the model. */
    val rows: Int get() = centers.size

    /** A degenerate model (no usable torso) — caller should fall back to the mask bounds. */
    fun isUsable(): Boolean = (bottomY - topY) > 0.2f && halfWidths.any { it > 0f }

    /** The interpolated cross-section at normalized Y [v] (clamped to the rim outside the span). */
    data class CrossSection(val center: Float, val halfWidth: Float, val roundness: Float)

    fun crossSectionAt(v: Float): CrossSection {
        /**
         * Rims are returned as stored, except that a negative half-width reads as 0 (no body).
         * Roundness is not clamped here; callers clamp it.
         */
        if (v <= topY) return CrossSection(centers.first(), halfWidths.first().coerceAtLeast(0f), roundness.first())
        if (v >= bottomY) return CrossSection(centers.last(), halfWidths.last().coerceAtLeast(0f), roundness.last())
        val span = bottomY - topY
        /**
         * For example, topY 0.2, bottomY 0.8, 5 rows and v 0.62 give t = (0.42 / 0.6) × 4 = 2.8,
         * so i = 2 and f = 0.8.
         */
        val t = ((v - topY) / span) * (rows - 1)
        /**
         * Float rounding can push t to rows - 1 just inside bottomY. The clamp keeps i + 1 a valid
         * index, and f then reaches 1.
         */
        val i = t.toInt().coerceIn(0, rows - 2)
        val f = t - i
        fun lerp(a: Float, b: Float): Float = a + (b - a) * f
        // Hard stop at 0 (no body): if either neighbour is missing, so is this sliver.
        val hw = when {
            // Interpolating toward a zero row would fade the edge gradually. This check cuts it
            // off instead.
            halfWidths[i] <= 0f || halfWidths[i + 1] <= 0f -> 0f
            else -> lerp(halfWidths[i], halfWidths[i + 1])
        }
        return CrossSection(lerp(centers[i], centers[i + 1]), hw, lerp(roundness[i], roundness[i + 1]))
    }

    /**
     * Ambient occlusion at normalized Y [v]: linear interpolation of the [ao] row grid, clamped to
     * the first/last row outside the torso span (mirroring [crossSectionAt]). Clamped to 0..1 so a
     * slightly off-range row value can never invert the shading.
     */
    fun aoAt(v: Float): Float {
        if (v <= topY) return ao.first()
        if (v >= bottomY) return ao.last()
        val span = bottomY - topY
        val t = ((v - topY) / span) * (rows - 1)
        val i = t.toInt().coerceIn(0, rows - 2)
        val f = t - i
        fun lerp(a: Float, b: Float): Float = a + (b - a) * f
        return lerp(ao[i], ao[i + 1]).coerceIn(0f, 1f)
    }

    /**
     * The body surface normal + front/side depth at surface point ([uTex], [v]).
     *
     * Model (cylinder):
     *  - Horizontal: the angle is `φ = (uTex - 0.5)·π·ρ` where **ρ = roundness** clamped to 0..1
     *    (0 = flat, 1 = a full cylinder). So `normalX = sin φ` and `normalZ = cos φ` (toward the
     *    camera). At the centre (uTex = 0.5) the normal points straight at the camera.
     *  - Vertical: the cylinder axis is vertical, so `normalY = 0`.
     *  - depth = `halfWidth × cos φ × depthRatio`.
     *  - coverage = 1 on the body, 0 where there is no body (half-width ≤ 0).
     */
    fun surfaceAt(uTex: Float, v: Float): Surface {
        val cs = crossSectionAt(v)
        // Off the body, the result is a camera-facing normal (0, 0, 1) with zero depth, so it
        // carries no shading.
        if (cs.halfWidth <= 0f) {
            // Off the body: no surface to shade and no coverage.
            return Surface(0f, 0f, 1f, 0f, 0f)
        }
        val r = cs.roundness.coerceIn(0f, 1f)
        // For uTex in 0..1 and r ≤ 1, |φ| ≤ π/2. With r = 1, uTex 0.75 gives φ = π/4 and a normal
        // of about (0.707, 0, 0.707). uTex 0 gives normalZ 0, which is the silhouette edge.
        val phi = (uTex - 0.5f) * PI.toFloat() * r
        val normalX = sin(phi)
        val normalZ = cos(phi)
        // The cylinder axis is vertical, so no vertical tilt.
        val normalY = 0f
        // Depth is non-negative only while |φ| ≤ π/2. A uTex outside 0..1 with r near 1 makes
        // normalZ, and therefore depth, negative.
        val depth = cs.halfWidth * normalZ * depthRatio
        val coverage = 1f
        return Surface(normalX, normalY, normalZ, depth, coverage)
    }

    /** The cylinder normal at [uTex] for a given column roundness [roundnessV], computed the same
     *  way as in [surfaceAt] but with zero depth and full coverage. */
    fun columnNormal(uTex: Float, roundnessV: Float): Surface {
        // Uses the same φ formula as surfaceAt, so the two stay consistent only if both change
        // together.
        val r = roundnessV.coerceIn(0f, 1f)
        val phi = (uTex - 0.5f) * PI.toFloat() * r
        return Surface(sin(phi), 0f, cos(phi), 0f, 1f)
    }

    /**
     * The generated data-class equals would compare the arrays by reference. This override
     * compares their contents instead.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BodyGeometry) return false
        return topY == other.topY &&
            bottomY == other.bottomY &&
            depthRatio == other.depthRatio &&
            centers.contentEquals(other.centers) &&
            halfWidths.contentEquals(other.halfWidths) &&
            roundness.contentEquals(other.roundness) &&
            ao.contentEquals(other.ao)
    }

    /**
     * Hashes exactly the fields compared in equals, with arrays by content, so equal geometries
     * hash alike.
     */
    override fun hashCode(): Int {
        var result = topY.hashCode()
        result = result * 31 + bottomY.hashCode()
        result = result * 31 + depthRatio.hashCode()
        result = result * 31 + centers.contentHashCode()
        result = result * 31 + halfWidths.contentHashCode()
        result = result * 31 + roundness.contentHashCode()
        result = result * 31 + ao.contentHashCode()
        return result
    }

    /**
     * Surface state at a point: the normal, the signed front/side depth and [coverage]
     * (1 on the body, 0 off it).
     */
    data class Surface(
        val normalX: Float,
        val normalY: Float,
        val normalZ: Float,
        val depth: Float,
        val coverage: Float,
    )
}
