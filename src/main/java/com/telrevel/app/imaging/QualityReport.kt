/*
 * Bundles measured sharpness and luminance with per-check failure flags; a report is acceptable
 * only when no flag is set.
 */
package com.telrevel.app.imaging

/**
 * Outcome of an image-quality check: the measured values and which checks failed.
 */
data class QualityReport(
    val sharpness: Double,
    val luminance: Double,
    val isBlurry: Boolean,
    val isTooDark: Boolean,
    val isTooBright: Boolean,
) {
    val isAcceptable: Boolean get() = !isBlurry && !isTooDark && !isTooBright

    /**
     * Recomputed on each access, with one message per set flag in blur, dark, bright order.
     */
    val warnings: List<String>
        get() = buildList {
            if (isBlurry) add("Photo looks blurry — hold steady, tap to focus, and try again.")
            if (isTooDark) add("Lighting looks dark — move somewhere brighter.")
            if (isTooBright) add("Photo looks washed out — avoid glare and direct light.")
        }
}
