package com.telrevel.app.ui.tryon

import kotlin.math.sin

/**
 * Pure-math builder for the garment draping mesh and per-vertex lighting.
 *
 * • FOLLOW: each mesh row is centred and sized from the body cross-section at
 *   that height, blended with the flat placement rect by the drape strength.
 * • FORESHORTEN: columns are spaced along a sine arc so they bunch toward the
 *   row edges, like a turning cylinder.
 * • LIGHT: per-vertex gray ARGB from [Relight].
 *
 * Plain Kotlin (no Android/GPU types).
 */
object GarmentWarp {
    const val MESH_COLS = 8
    const val MESH_ROWS = 16
    const val DEFAULT_DRAPE_STRENGTH = 0.55f
    const val DEFAULT_EASE = 1.08f
    // Row half-width clamp, as multiples of the flat (rect) half-width.
    const val MIN_HALF_RATIO = 0.45f
    const val MAX_HALF_RATIO = 1.6f

    /** Mesh vertex positions (x, y pairs, row-major) and one gray ARGB
     *  brightness color per vertex. */
    data class DrapedMesh(
        val verts: FloatArray,     // (meshCols+1) x (meshRows+1) x 2
        val colors: IntArray       // (meshCols+1)*(meshRows+1) ARGB brightness
    ) {
        /**
         * Arrays are compared by content, because the data-class default would compare the array
         * references and treat equal meshes as different.
         */
        override fun equals(other: Any?): Boolean =
            this === other ||
                (other is DrapedMesh && verts.contentEquals(other.verts) && colors.contentEquals(other.colors))
        override fun hashCode(): Int = 31 * verts.contentHashCode() + colors.contentHashCode()
    }

    /** FOLLOW-only mesh (no lighting/foreshorten). */
    fun buildMesh(
        rect: PlacementRect,
        meshCols: Int = MESH_COLS,
        meshRows: Int = MESH_ROWS,
        centersPx: FloatArray,
        halfWidthsPx: FloatArray,
        drapeStrength: Float = DEFAULT_DRAPE_STRENGTH,
        ease: Float = DEFAULT_EASE,
    ): FloatArray {
        require(meshCols >= 1 && meshRows >= 1) { "mesh must have at least one quad per axis" }
        require(centersPx.size == meshRows + 1 && halfWidthsPx.size == meshRows + 1) {
            "centersPx/halfWidthsPx must have meshRows + 1 entries"
        }
        val drape = drapeStrength.coerceIn(0f, 1f)
        val flatCx = rect.centerX
        // The 0.5 px floor keeps minHalf and maxHalf apart even when the rect has zero or negative
        // width.
        val halfW = (rect.width / 2f).coerceAtLeast(0.5f)
        val minHalf = MIN_HALF_RATIO * halfW
        val maxHalf = MAX_HALF_RATIO * halfW
        // Row-major layout with two floats (x, y) per vertex, (meshCols+1)*(meshRows+1) vertices
        // in all.
        val verts = FloatArray((meshCols + 1) * (meshRows + 1) * 2)
        var p = 0
        for (r in 0..meshRows) {
            val t = r.toFloat() / meshRows
            val y = rect.top + rect.height * t
            val bodyHalf = halfWidthsPx[r]
            val cx: Float
            val hw: Float
            // A half-width of zero or less means no body at this row, so the row keeps the flat
            // rect position and width.
            if (bodyHalf > 0f) {
                val wr = bodyHalf * ease
                cx = lerp(flatCx, centersPx[r], drape)
                // Example: halfW 100, body half 80, ease 1.08 gives wr 86.4; at drape 0.55 this
                // gives 100 + (86.4 − 100)·0.55 = 92.52, inside [45, 160].
                hw = lerp(halfW, wr, drape).coerceIn(minHalf, maxHalf)
            } else {
                cx = flatCx; hw = halfW
            }
            val xStart = cx - hw
            val xSpan = 2f * hw
            for (c in 0..meshCols) {
                val s = c.toFloat() / meshCols
                verts[p++] = xStart + s * xSpan
                verts[p++] = y
            }
        }
        return verts
    }

    /**
     * Full draping mesh + per-vertex lighting from a [BodyGeometry].
     *
     * • [geometry]            — per-row cross-sections in normalized 0..1 coords.
     * • [canvasWidth]/[canvasHeight] — canvas in px, to map normalized coords.
     * • [drapeStrength]       — 0 = flat fill, 1 = body silhouette.
     * • [ease]                — multiplier on the body half-width (1 = body width).
     * • [edgeShadeFraction]   — shading strength passed to [Relight]. 0 → flat fill.
     * • [directional]         — true → [Relight.brightness] from the full normal;
     *                           false → [Relight.curvature] from its z component.
     * • [rowHalfScale]        — optional per-row multiplier on the body half-width;
     *                           null → 1.
     */
    fun buildFromGeometry(
        rect: PlacementRect,
        geometry: BodyGeometry,
        canvasWidth: Int,
        canvasHeight: Int,
        meshCols: Int = MESH_COLS,
        meshRows: Int = MESH_ROWS,
        drapeStrength: Float = DEFAULT_DRAPE_STRENGTH,
        ease: Float = DEFAULT_EASE,
        edgeShadeFraction: Float = 0f,
        directional: Boolean = false,
        rowHalfScale: FloatArray? = null,
    ): DrapedMesh {
        // Same guards as buildMesh, so both builders reject the same degenerate meshes.
        require(meshCols >= 1 && meshRows >= 1) { "mesh must have at least one quad per axis" }
        require(canvasWidth > 0 && canvasHeight > 0) { "canvas size must be positive" }
        require(rowHalfScale == null || rowHalfScale.size == meshRows + 1) {
            "rowHalfScale must have meshRows + 1 entries"
        }
        val drape = drapeStrength.coerceIn(0f, 1f)
        val flatCx = rect.centerX
        val halfW = (rect.width / 2f).coerceAtLeast(0.5f)
        val minHalf = MIN_HALF_RATIO * halfW
        val maxHalf = MAX_HALF_RATIO * halfW
        val cols1 = meshCols + 1

        val verts = FloatArray(cols1 * (meshRows + 1) * 2)
        val colors = IntArray(cols1 * (meshRows + 1))
        // Rows that are flat or have no body all share this single full-bright color.
        val fullBright = Relight.shadeColor(1f)
        var p = 0
        var ci = 0

        for (r in 0..meshRows) {
            val t = r.toFloat() / meshRows
            val y = rect.top + rect.height * t
            // Clamped because the rect may extend past the canvas, and the geometry is only
            // sampled in 0..1.
            val v = (y / canvasHeight).coerceIn(0f, 1f)
            val cs = geometry.crossSectionAt(v)
            val bodyHalfPx = cs.halfWidth * canvasWidth
            val hasBody = bodyHalfPx > 0f

            val cx: Float; val hw: Float; val roundness: Float
            if (hasBody) {
                // The per-row scale and ease are applied before the drape blend, and the clamp
                // applies to the blended width.
                val wr = bodyHalfPx * (rowHalfScale?.get(r) ?: 1f) * ease
                cx = lerp(flatCx, cs.center * canvasWidth, drape)
                hw = lerp(halfW, wr, drape).coerceIn(minHalf, maxHalf)
                roundness = cs.roundness
            } else {
                cx = flatCx; hw = halfW; roundness = 0f
            }
            // AO is only looked up for rows with a body; empty rows stay unoccluded.
            val ao = if (hasBody) geometry.aoAt(v) else 1f

            for (c in 0..meshCols) {
                val u = c.toFloat() / meshCols
                // foreshorten maps u to [−1, 1], so each row spans exactly cx ± hw.
                verts[p++] = cx + foreshorten(u, roundness) * hw
                verts[p++] = y
                // Rows with no body or no roundness ignore edgeShadeFraction and stay full bright.
                colors[ci++] = if (!hasBody || roundness <= 0f) fullBright else {
                    val n = geometry.columnNormal(u, roundness)
                    Relight.shadeColor(
                        if (directional)
                            Relight.brightness(n.normalX, n.normalY, n.normalZ, edgeShadeFraction, ao)
                        else Relight.curvature(n.normalZ, edgeShadeFraction, ao)
                    )
                }
            }
        }
        return DrapedMesh(verts, colors)
    }

    /** Foreshorten of column coordinate u ∈[0,1] → x-offset ∈[−1,1] of the row
     *  half-width. roundness ≤ ~0 → linear; otherwise
     *  f = sin((u−½)π·roundness) ∕ sin(π·roundness/2), which bunches columns
     *  toward the edges like a turning cylinder. */
    internal fun foreshorten(u: Float, roundness: Float): Float {
        val rr = roundness.coerceIn(0f, 1f)
        // Below this threshold sin(halfPi) is near zero and the division would be unstable, so the
        // row falls back to linear.
        if (rr < 0.001f) return 2f * u - 1f          // linear (flat)
        val halfPi = (Math.PI / 2.0) * rr
        val theta = (u - 0.5) * Math.PI * rr
        // Example at roundness 1: u = 0.25 gives −0.707 instead of the linear −0.5, so the columns
        // crowd toward the edges.
        val f = sin(theta) / sin(halfPi)
        return f.toFloat()
    }

    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
}
