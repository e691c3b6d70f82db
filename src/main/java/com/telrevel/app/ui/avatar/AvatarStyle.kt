package com.telrevel.app.ui.avatar

import com.telrevel.app.domain.model.AvatarModel
import com.telrevel.app.domain.model.BodyType
import com.telrevel.app.domain.model.SkinTone

/**
 * Rendering tuning for the base-model templates. Kept separate from the
 * drawable so the skin-tone mapping and body-type scale are a single source
 * the renderer and the picker both read.
 */
object AvatarStyle {

    /** ARGB skin-tone tint applied over the neutral template. */
    fun skinColor(tone: SkinTone): Int = when (tone) {
        // The tint is applied to the mutated template only on the procedural path. Raster assets
        // never receive it.
        SkinTone.LIGHT -> 0xFFF1C9A5.toInt()
        SkinTone.MEDIUM -> 0xFFD9A06B.toInt()
        SkinTone.TAN -> 0xFFB97A4F.toInt()
        SkinTone.DEEP -> 0xFF7A4A2B.toInt()
    }

    /** Horizontal scale applied to the whole figure to convey body type. */
    fun bodyScaleX(bodyType: BodyType): Float = when (bodyType) {
        // Widths at the default 727 px: SLIM ≈ 669, CURVY ≈ 814, PLUS ≈ 887.
        BodyType.SLIM -> 0.92f
        BodyType.AVERAGE -> 1.0f
        BodyType.CURVY -> 1.12f
        BodyType.PLUS -> 1.22f
    }

    /** Template aspect — a full-body portrait. */
    const val ASPECT_WIDTH = 100
    /**
     * Width = height * 100 / 220 with integer division, e.g. 1600 → 727.
     */
    const val ASPECT_HEIGHT = 220

    /**
     * The exhaustive when means a new BodyType fails to compile until this label and bodyScaleX
     * are updated.
     */
    fun bodyLabel(bodyType: BodyType): String = when (bodyType) {
        BodyType.SLIM -> "Slim"
        BodyType.AVERAGE -> "Average"
        BodyType.CURVY -> "Curvy"
        BodyType.PLUS -> "Plus"
    }

    /**
     * A new SkinTone likewise needs a label here and a colour in skinColor.
     */
    fun toneLabel(tone: SkinTone): String = when (tone) {
        SkinTone.LIGHT -> "Light"
        SkinTone.MEDIUM -> "Medium"
        SkinTone.TAN -> "Tan"
        SkinTone.DEEP -> "Deep"
    }

    /** Short caption for an avatar card. */
    fun subtitle(avatar: AvatarModel): String =
        "${bodyLabel(avatar.bodyType)} • ${toneLabel(avatar.skinTone)}"
}
