package com.telrevel.app.ui.tryon

/**
 * How wide the body is at evenly-spaced heights along the torso. [centers] and
 * [halfWidths] are parallel arrays (index i ↔ vertical fraction i / (size-1)
 * between [topY] and [bottomY]), so a garment can be fitted to the body at each
 * height rather than with a single constant width.
 */
data class BodyProfile(
    val topY: Float,
    val bottomY: Float,
    val centers: FloatArray,
    val halfWidths: FloatArray,
) {
    init {
        require(centers.size == halfWidths.size) { "centers and halfWidths must be parallel" }
        // sampleAt reads i and i + 1 and scales by size - 1, which would be 0 with a single
        // sample.
        require(centers.size >= 2) { "a profile needs at least 2 samples" }
        require(bottomY > topY) { "bottomY must be below topY" }
    }

    /** A meaningful torso: a real vertical span with some width measured. */
    val isUsable: Boolean
        get() = bottomY - topY > MIN_SPAN && halfWidths.any { it > 0f }

    /** Body centre x and half-width at display-y [y], linearly interpolated. */
    fun sampleAt(y: Float): Sample {
        // Outside the span the end samples are held, and a negative end half-width is reported as
        // 0.
        if (y <= topY) return Sample(centers.first(), halfWidths.first().coerceAtLeast(0f))
        if (y >= bottomY) return Sample(centers.last(), halfWidths.last().coerceAtLeast(0f))
        val span = bottomY - topY
        // Example with 5 samples, topY 0 and bottomY 1: y = 0.3 gives t = 1.2, so i = 1 and frac =
        // 0.2.
        val t = (y - topY) / span * (centers.size - 1)
        // Capping at size - 2 keeps i + 1 in bounds even if float rounding pushes t up to size -
        // 1.
        val i = t.toInt().coerceIn(0, centers.size - 2)
        val frac = t - i
        // A zero or negative sample on either side reports 0 rather than blending towards the gap.
        val hw = if (halfWidths[i] <= 0f || halfWidths[i + 1] <= 0f) {
            0f                                                           // unmeasured
        } else {
            halfWidths[i] + (halfWidths[i + 1] - halfWidths[i]) * frac
        }
        val cx = centers[i] + (centers[i + 1] - centers[i]) * frac
        return Sample(cx, hw)
    }

    // Arrays are compared by content, not identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BodyProfile) return false
        return topY == other.topY &&
            bottomY == other.bottomY &&
            centers.contentEquals(other.centers) &&
            halfWidths.contentEquals(other.halfWidths)
    }

    /**
     * Uses content hashes so equal profiles hash equally, matching equals.
     */
    override fun hashCode(): Int {
        var result = topY.hashCode()
        result = 31 * result + bottomY.hashCode()
        result = 31 * result + centers.contentHashCode()
        result = 31 * result + halfWidths.contentHashCode()
        return result
    }

    data class Sample(val center: Float, val halfWidth: Float)

    companion object {
        /** Minimum vertical span for a usable profile. */
        const val MIN_SPAN = 0.2f
    }
}
