package com.telrevel.app.domain.model

/** A box in fractions (0..1) of the render's width and height. */
data class NormalizedRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
