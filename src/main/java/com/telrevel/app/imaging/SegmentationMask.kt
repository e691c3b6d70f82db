/*
 * Holds a mask's alpha values alongside its size, coverage and bounds.
 */
package com.telrevel.app.imaging

class SegmentationMask(
    val alpha: IntArray,
    val width: Int,
    val height: Int,
    val coverage: Float,
    val bounds: PixelBounds,
)
