package com.telrevel.app.domain.model

/**
 * Metadata for a bundled avatar asset. [imageAsset] is optional.
 * [anchors] maps garment categories to overlay placement in normalized canvas space.
 */
data class AvatarModel(
    val id: String,
    val displayName: String,
    val drawableResName: String,
    val skinTone: SkinTone,
    val bodyType: BodyType,
    val pose: Pose,
    val anchors: Map<GarmentCategory, NormalizedRect>,
    val imageAsset: String? = null,
) {
    /**
     * Returns null when the avatar has no anchor for that category; callers must handle it.
     */
    fun anchorFor(category: GarmentCategory): NormalizedRect? = anchors[category]
}
