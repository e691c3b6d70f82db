package com.telrevel.app.ui.tryon

import kotlin.math.sqrt

/**
 * Per-vertex shading for the garment mesh: a half-Lambert key light for full
 * normals ([brightness]) and a facing-based falloff when only the normal's z
 * component is used ([curvature]).
 */
object Relight {
    const val AMBIENT = 0.5f

    // Fixed key light from the upper left, toward the viewer (screen coords:
    // +x right, +y down), normalized once.
    private val LX: Float
    private val LY: Float
    private val LZ: Float

    init {
        val x = -0.3f
        val y = -0.45f
        val z = 0.84f
        // The light is normalized so that its dot product with a unit normal stays in [−1, 1].
        val inv = 1f / sqrt(x * x + y * y + z * z)
        LX = x * inv
        LY = y * inv
        LZ = z * inv
    }

    /**
     * @param edgeShade — how much of the half-Lambert falloff to apply in [0,1]:
     *   0 = unshaded, 1 = full half-Lambert.
     */
    fun brightness(
        nx: Float,
        ny: Float,
        nz: Float,
        edgeShade: Float,
        ao: Float = 1f,
    ): Float {
        // Half-Lambert keeps vertices facing away from the light off pure black.
        val lambert = (LX * nx + LY * ny + LZ * nz).coerceIn(-1f, 1f)
        // This maps −1..1 to 0..1. A normal facing straight away from the light gives 0, and an
        // edge-on one gives 0.5.
        val halfLambert = lambert * 0.5f + 0.5f
        val s = edgeShade.coerceIn(0f, 1f)
        // With s = 0 the light factor is 1 whatever the normal, so only AO darkens the vertex.
        val lightFactor = (1f - s) + s * halfLambert
        return (ao.coerceIn(0f, 1f) * lightFactor).coerceIn(0f, 1f)
    }

    /**
     * Brightness from how much the surface faces the camera: [nz] = 1 is
     * front-on, 0 is edge-on. [edgeShade] scales how dark edge-on gets.
     */
    fun curvature(
        nz: Float,
        edgeShade: Float,
        ao: Float = 1f,
    ): Float {
        val c = nz.coerceIn(0f, 1f)
        // Example: nz 0.5 with edgeShade 0.4 gives 1 − 0.5·0.4 = 0.8.
        val shaded = 1f - (1f - c) * edgeShade.coerceIn(0f, 1f)
        return (ao.coerceIn(0f, 1f) * shaded).coerceIn(0f, 1f)
    }

    /** Brightness in [0,1] → opaque gray ARGB. */
    fun shadeColor(brightness: Float): Int {
        // Adding 0.5 before toInt rounds half up on this non-negative value, so 0.5 becomes 128.
        val g = (brightness.coerceIn(0f, 1f) * 255f + 0.5f).toInt().coerceIn(0, 255)
        return (0xFF shl 24) or (g shl 16) or (g shl 8) or g
    }
}
