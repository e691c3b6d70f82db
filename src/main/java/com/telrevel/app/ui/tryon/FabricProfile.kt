package com.telrevel.app.ui.tryon

/**
 * Per-fabric render tunables. The domain only outputs the FabricType
 * identity; the profile is a presentation mapping keyed off it.
 */
data class FabricProfile(
    val drapeStrength: Float,      // 0..1 — how much the cloth pools/sags vs. hangs flat
    val ease: Float,               // ease allowance multiplier, e.g. 1.08 = 8% looser
    val edgeShadeFraction: Float,  // share of the garment that gets the darkened-edge treatment
    val sheen: Float,              // 0..1 — specular highlight strength (0 flat-matte)
    val shadowSoftness: Float,     // >1 wider/softer contact shadow, <1 tighter
    val bodyLightStrength: Float = 0.55f, // 0..1 — how much the cloth adopts the subject's body-worn lighting
    val foldStrength: Float = 0.4f,       // 0..1 — how much form-shaded folds vs flat base
    val contactStrength: Float = 0.3f,    // 0..1 — body-into-cloth occlusion strength
) {
    /**
     * Checked at construction, so a profile holding an out-of-range value can never exist; a bad
     * value throws IllegalArgumentException.
     */
    init {
        require(drapeStrength in 0f..1f) { "drapeStrength must be in [0,1]" }
        // ease and shadowSoftness are multipliers with no upper bound, and values below 1 are
        // allowed; only zero and negatives are rejected.
        require(ease > 0f) { "ease must be positive" }
        require(edgeShadeFraction in 0f..1f) { "edgeShadeFraction must be in [0,1]" }
        require(sheen in 0f..1f) { "sheen must be in [0,1]" }
        require(shadowSoftness > 0f) { "shadowSoftness must be positive" }
        require(bodyLightStrength in 0f..1f) { "bodyLightStrength must be in [0,1]" }
        require(foldStrength in 0f..1f) { "foldStrength must be in [0,1]" }
        require(contactStrength in 0f..1f) { "contactStrength must be in [0,1]" }
    }
}
