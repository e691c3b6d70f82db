package com.telrevel.app.imaging

/**
 * On-device image-quality heuristics using the **variance of the Laplacian**
 * (Pech-Pacheco / Geusebroek). It's a classic, deterministic blur metric: the
 * Laplacian highlights edges; an in-focus image has many strong edges (high
 * variance), a defocused one has few (low variance). A single scalar threshold
 * gives a reliable "is it blurry?" gate.
 *
 * Pure Kotlin over [GrayImage], so JVM-testable with synthetic sharp/blurry
 * fixtures.
 */
object ImageQuality {

    /** 3x3 Laplacian: [0 1 0; 1 -4 1; 0 1 0], variance over interior. */
    fun laplacianVariance(image: GrayImage): Double {
        val w = image.width
        val h = image.height
        val p = image.pixels
        // The interior needs pixels with all four neighbours, and images under 3 px in either
        // dimension have none. They score 0.0, which is below any positive minSharpness, so they
        // are reported as blurry.
        if (w < 3 || h < 3) return 0.0

        var sum = 0.0
        var sumSq = 0.0
        var n = 0

        for (y in 1 until h - 1) {
            val row = y * w
            for (x in 1 until w - 1) {
                val i = row + x
                // 4-neighbour Laplacian response.
                val lap = (p[i - w] + p[i + w] + p[i - 1] + p[i + 1] - 4 * p[i]).toDouble()
                sum += lap
                sumSq += lap * lap
                n++
            }
        }
        if (n == 0) return 0.0
        val mean = sum / n
        val meanSq = sumSq / n
        // Var[X] = E[X^2] - (E[X])^2
        return meanSq - mean * mean
    }

    /**
     * This is the mean grey level. An empty image gives 0.0, which is below any positive
     * minLuminance, so it is reported as too dark.
     */
    fun averageLuminance(image: GrayImage): Double {
        if (image.pixels.isEmpty()) return 0.0
        var sum = 0.0
        for (v in image.pixels) sum += v
        return sum / image.pixels.size
    }

    fun analyze(image: GrayImage, thresholds: QualityThresholds = QualityThresholds()): QualityReport {
        val blur = laplacianVariance(image)
        val lum = averageLuminance(image)
        return QualityReport(
            sharpness = blur,
            luminance = lum,
            isBlurry = blur < thresholds.minSharpness,
            isTooDark = lum < thresholds.minLuminance,
            isTooBright = lum > thresholds.maxLuminance,
        )
    }
}
