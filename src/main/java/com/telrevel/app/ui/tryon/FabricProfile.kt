package com.telrevel.app.ui.tryon

import com.telrevel.app.domain.model.FabricType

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

/**
 * This when has no else, so a new FabricType fails to compile until it gets a profile. Every call
 * builds a new instance, and each one passes the FabricProfile range checks. STANDARD spells out
 * the default values so its baseline stays fixed if the defaults change. Example: ease 1.18 for
 * STRUCTURED is 18% looser, against 8% for STANDARD.
 */
fun FabricType.profile(): FabricProfile = when (this) {
    // Default baseline.
    FabricType.STANDARD -> FabricProfile(
        drapeStrength = 0.55f,
        ease = 1.08f,
        edgeShadeFraction = 0.28f,
        sheen = 0f,
        shadowSoftness = 1.0f,
        bodyLightStrength = 0.55f,
        foldStrength = 0.4f,
        contactStrength = 0.3f,
    )

    // Stiff structure: modest drape, generous ease, no sheen, tighter contact
    // shadow, less body-worn lighting and the flattest folds.
    FabricType.STRUCTURED -> FabricProfile(
        drapeStrength = 0.3f,
        ease = 1.18f,
        edgeShadeFraction = 0.28f,
        sheen = 0f,
        shadowSoftness = 0.6f,
        bodyLightStrength = 0.42f,
        foldStrength = 0.2f,
        contactStrength = 0.36f,
    )

    // Soft, stretchy: fits close, drapes more, softer contact shadow and takes
    // more of the body's lighting.
    FabricType.KNIT -> FabricProfile(
        drapeStrength = 0.75f,
        ease = 1.02f,
        edgeShadeFraction = 0.20f,
        sheen = 0f,
        shadowSoftness = 1.1f,
        bodyLightStrength = 0.68f,
        foldStrength = 0.5f,
        contactStrength = 0.26f,
    )

    // Light and loose: the strongest drape and folds, the softest shadow, a
    // little sheen, and the least body occlusion.
    FabricType.FLOWY -> FabricProfile(
        drapeStrength = 0.85f,
        ease = 1.1f,
        edgeShadeFraction = 0.18f,
        sheen = 0.18f,
        shadowSoftness = 1.4f,
        bodyLightStrength = 0.72f,
        foldStrength = 0.62f,
        contactStrength = 0.22f,
    )

    // Rigid, hard material: low ease, the widest darkened edge, the most sheen
    // and a tight, crisp shadow.
    FabricType.LEATHER -> FabricProfile(
        drapeStrength = 0.45f,
        ease = 1.06f,
        edgeShadeFraction = 0.35f,
        sheen = 0.38f,
        shadowSoftness = 0.6f,
        bodyLightStrength = 0.48f,
        foldStrength = 0.3f,
        contactStrength = 0.34f,
    )
}
