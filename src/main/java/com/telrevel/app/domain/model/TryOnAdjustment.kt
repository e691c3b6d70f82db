package com.telrevel.app.domain.model

/** User adjustment of one layer: scale factor, offsets in canvas fractions, tilt in degrees. */
data class TryOnAdjustment(
    val scale: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val rotationDeg: Float = 0f,
)
