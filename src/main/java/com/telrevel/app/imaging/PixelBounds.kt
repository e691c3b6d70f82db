package com.telrevel.app.imaging

/** Bounding box of the foreground pixels in a cut-out source image. */
data class PixelBounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    /**
     * Right and bottom are exclusive; inverted boxes clamp to zero and count as empty.
     */
    val width: Int get() = (right - left).coerceAtLeast(0)
    val height: Int get() = (bottom - top).coerceAtLeast(0)
    val isEmpty: Boolean get() = width == 0 || height == 0
}
