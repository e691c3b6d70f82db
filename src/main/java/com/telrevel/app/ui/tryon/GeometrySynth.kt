package com.telrevel.app.ui.tryon

object GeometrySynth {
    const val DEFAULT_DEPTH_RATIO = 0.7f
    const val DEFAULT_ROUNDNESS = 0.82f
    const val DEFAULT_AO_STRENGTH = 0.18f

    /**
     * Builds a [BodyGeometry] from a [BodyProfile]. Rows with body width get
     * [baseRoundness] and an ambient-occlusion factor darkened by how pinched
     * the row is against its neighbours; empty rows stay flat (roundness 0, AO 1).
     */
    fun fromProfile(
        profile: BodyProfile,
        baseRoundness: Float = DEFAULT_ROUNDNESS,
        depthRatio: Float = DEFAULT_DEPTH_RATIO,
        aoStrength: Float = DEFAULT_AO_STRENGTH,
    ): BodyGeometry {
        val n = profile.centers.size
        // These are copies, so the returned geometry shares no arrays with the profile.
        val hw = profile.halfWidths.copyOf()
        val round = FloatArray(n)
        val ao = FloatArray(n)
        val baseRound = baseRoundness.coerceIn(0f, 1f)
        val aoS = aoStrength.coerceIn(0f, 1f)
        for (i in 0 until n) {
            val present = hw[i] > 0f
            round[i] = if (present) baseRound else 0f
            // Example: pinch 0.25 with aoS 0.18 gives ao = 1 − 0.045 = 0.955.
            ao[i] = if (present) 1f - pinch(hw, i) * aoS else 1f
        }
        return BodyGeometry(
            topY = profile.topY,
            bottomY = profile.bottomY,
            centers = profile.centers.copyOf(),
            halfWidths = hw,
            roundness = round,
            ao = ao,
            depthRatio = depthRatio.coerceAtLeast(0.001f),
        )
    }

    /** Relative narrowing of row [i] versus the average of its non-empty
     *  neighbours, in [0,1]. */
    internal fun pinch(halfWidths: FloatArray, i: Int): Float {
        val self = halfWidths[i]
        if (self <= 0f) return 0f
        // −1 marks a missing neighbour at the ends, and is skipped like an empty row.
        val prev = if (i - 1 >= 0) halfWidths[i - 1] else -1f
        val nxt = if (i + 1 < halfWidths.size) halfWidths[i + 1] else -1f
        var sum = 0f
        var count = 0
        if (prev > 0f) { sum += prev; count += 1 }
        if (nxt > 0f) { sum += nxt; count += 1 }
        if (count == 0) return 0f
        val nb = sum / count
        if (nb <= 0f) return 0f
        // Example: neighbours 100 and 120 give nb 110; self 88 gives 0.2. Rows wider than their
        // neighbours clamp to 0.
        return ((nb - self) / nb).coerceIn(0f, 1f)
    }
}
