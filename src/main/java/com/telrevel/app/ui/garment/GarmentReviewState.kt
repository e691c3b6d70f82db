package com.telrevel.app.ui.garment

import com.telrevel.app.domain.model.GarmentCategory

/**
 * What the user sees on the review screen.
 */
data class GarmentReviewState(
    val phase: ReviewPhase = ReviewPhase.PROCESSING,
    /** PNG of the cutout, on disk; null until a cutout has been produced. */
    val cutoutPath: String? = null,
    /** Dimensions of [cutoutPath] — needed to build the ProcessedGarmentImage without decoding it. */
    val cutoutWidth: Int = 0,
    val cutoutHeight: Int = 0,
    /** Object coverage of the alpha mask, 0..1. */
    val coverage: Float = 0f,
    val removeBackground: Boolean = true,
    val selectedCategory: GarmentCategory = GarmentCategory.UPPER_BODY,
    /** True while the interactive mask editor is open. */
    val editing: Boolean = false,
) {
    /** A sparse mask after background removal hints at a bad cutout. */
    val showQualityHint: Boolean get() = phase == ReviewPhase.READY && removeBackground && coverage < 0.12f

    /** Editing needs a finished cutout to work on. */
    val canEdit: Boolean get() = phase == ReviewPhase.READY && cutoutPath != null
}
