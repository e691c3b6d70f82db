package com.telrevel.app.ui.avatar

import com.telrevel.app.domain.model.AvatarModel
import com.telrevel.app.domain.model.BodyType
import com.telrevel.app.domain.model.GarmentCategory
import com.telrevel.app.domain.model.NormalizedRect
import com.telrevel.app.domain.model.Pose
import com.telrevel.app.domain.model.SkinTone

/**
 * The bundled library of base models — a short, fixed set of base models
 * spanning skin tones, body types and poses. Local content.
 *
 * Each avatar carries calibrated anchors describing where each garment
 * category sits on its render. The anchor values are shared per pose and
 * applied to each avatar in that pose — two poses so far (hands-relaxed and
 * hands-on-hips) — with per-model overrides where needed.
 */
class AvatarRepository {

    /**
     * Values are fractions of the render in 0..1, so they hold at any targetHeight. LOWER_BODY is
     * the same in both pose tables.
     */
    private val relaxedAnchors: Map<GarmentCategory, NormalizedRect> = mapOf(
        GarmentCategory.UPPER_BODY to NormalizedRect(0.26f, 0.20f, 0.74f, 0.53f),
        GarmentCategory.OUTERWEAR to NormalizedRect(0.22f, 0.19f, 0.78f, 0.57f),
        GarmentCategory.LOWER_BODY to NormalizedRect(0.30f, 0.52f, 0.70f, 0.93f),
        GarmentCategory.DRESS to NormalizedRect(0.26f, 0.20f, 0.74f, 0.82f),
    )

    /** Hands-on-hips: the upper sections sit a bit wider (elbows out). */
    private val handsHipsAnchors: Map<GarmentCategory, NormalizedRect> = mapOf(
        GarmentCategory.UPPER_BODY to NormalizedRect(0.24f, 0.20f, 0.76f, 0.53f),
        GarmentCategory.OUTERWEAR to NormalizedRect(0.20f, 0.19f, 0.80f, 0.57f),
        GarmentCategory.LOWER_BODY to NormalizedRect(0.30f, 0.52f, 0.70f, 0.93f),
        GarmentCategory.DRESS to NormalizedRect(0.24f, 0.20f, 0.76f, 0.82f),
    )

    /**
     * Per-model anchors for assets whose layout differs from the shared pose
     * tables. Other models use [relaxedAnchors] / [handsHipsAnchors] above.
     */
    private val perModelAnchors: Map<String, Map<GarmentCategory, NormalizedRect>> = mapOf(
        "mara" to mapOf(
            GarmentCategory.UPPER_BODY to NormalizedRect(0.15f, 0.20f, 0.85f, 0.53f),
            GarmentCategory.OUTERWEAR to NormalizedRect(0.12f, 0.19f, 0.88f, 0.57f),
            GarmentCategory.LOWER_BODY to NormalizedRect(0.25f, 0.52f, 0.75f, 0.93f),
            GarmentCategory.DRESS to NormalizedRect(0.15f, 0.20f, 0.85f, 0.82f),
        ),
        "deo" to mapOf(
            GarmentCategory.UPPER_BODY to NormalizedRect(0.20f, 0.20f, 0.80f, 0.53f),
            GarmentCategory.OUTERWEAR to NormalizedRect(0.18f, 0.19f, 0.82f, 0.57f),
            GarmentCategory.LOWER_BODY to NormalizedRect(0.29f, 0.52f, 0.71f, 0.93f),
            GarmentCategory.DRESS to NormalizedRect(0.20f, 0.20f, 0.80f, 0.82f),
        ),
    )

    /**
     * Must stay declared after perModelAnchors. Initializers run in order, so an earlier position
     * would read it before it is set. getValue throws at construction if a key is missing. The
     * first entry is defaultAvatar() and the picker's fallback preselection, so the order matters.
     * Ids must be unique, because byId returns the first match.
     */
    private val avatars: List<AvatarModel> = listOf(
        AvatarModel("ava", "Ava", "avatar_pose_relaxed", SkinTone.LIGHT, BodyType.AVERAGE, Pose.FRONT_RELAXED, relaxedAnchors, imageAsset = "avatars/ava.webp"),
        AvatarModel("ben", "Ben", "avatar_pose_relaxed", SkinTone.MEDIUM, BodyType.SLIM, Pose.FRONT_RELAXED, relaxedAnchors, imageAsset = "avatars/ben.webp"),
        AvatarModel("cara", "Cara", "avatar_pose_hands_hips", SkinTone.TAN, BodyType.CURVY, Pose.FRONT_HANDS_HIPS, handsHipsAnchors, imageAsset = "avatars/cara.webp"),
        // Models with their own calibrated anchors.
        AvatarModel("deo", "Deo", "avatar_pose_relaxed", SkinTone.DEEP, BodyType.AVERAGE, Pose.FRONT_RELAXED, perModelAnchors.getValue("deo"), imageAsset = "avatars/deo.webp"),
        AvatarModel("mara", "Mara", "avatar_pose_relaxed", SkinTone.MEDIUM, BodyType.PLUS, Pose.FRONT_RELAXED, perModelAnchors.getValue("mara"), imageAsset = "avatars/mara.webp"),
        AvatarModel("rio", "Rio", "avatar_pose_hands_hips", SkinTone.LIGHT, BodyType.CURVY, Pose.FRONT_HANDS_HIPS, handsHipsAnchors, imageAsset = "avatars/rio.webp"),
    )

    /**
     * Returns the same fixed list on every call.
     */
    fun all(): List<AvatarModel> = avatars

    fun byId(id: String): AvatarModel? = avatars.firstOrNull { it.id == id }

    /** The default avatar used when none has been selected yet. */
    fun defaultAvatar(): AvatarModel = avatars.first()
}
