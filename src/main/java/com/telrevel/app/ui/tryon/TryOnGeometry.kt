package com.telrevel.app.ui.tryon

/**
 * Pure placement math. Kept free of Android types so the
 * anchor-fitting logic is unit-testable.
 *
 * A garment is anchored to a body segment's measured bounding box, fitted to
 * it (fitScale), then nudged and scaled by the user ([userScale]/[offsetX]/
 * [offsetY]). The result is a destination rect.
 *
 * Fractions are relative to the canvas: [offsetX]/[offsetY] move by a fraction
 * of the canvas size; [userScale] is clamped to a sane range so a pinch can't
 * collapse or explode the garment.
 */
object TryOnGeometry {
    const val MIN_USER_SCALE = 0.3f
    const val MAX_USER_SCALE = 3f

    /**
     * Compute the placement for an asset of [garmentWidth] x [garmentHeight]
     * anchored to the fractional segment box ([anchorLeft]..[anchorRight] x [anchorTop]..[anchorBottom])
     * on a [canvasWidth] x [canvasHeight] canvas, with user adjustments applied.
     */
    fun placeGarment(
        garmentWidth: Int,
        garmentHeight: Int,
        anchorLeft: Float,
        anchorTop: Float,
        anchorRight: Float,
        anchorBottom: Float,
        canvasWidth: Int,
        canvasHeight: Int,
        userScale: Float = 1f,
        offsetX: Float = 0f,
        offsetY: Float = 0f,
    ): PlacementRect {
        val anchorPxLeft = anchorLeft * canvasWidth
        val anchorPxTop = anchorTop * canvasHeight
        // An inverted or zero-width box is clamped to 1 px, so the fit scale stays positive and
        // finite.
        val anchorPxW = ((anchorRight - anchorLeft) * canvasWidth).coerceAtLeast(1f)
        val anchorPxH = ((anchorBottom - anchorTop) * canvasHeight).coerceAtLeast(1f)

        // Zero or negative asset sizes become 1 so the fit ratios never divide by zero.
        val gw = garmentWidth.coerceAtLeast(1).toFloat()
        val gh = garmentHeight.coerceAtLeast(1).toFloat()

        // Auto-fit: contain the garment in the segment box, preserving aspect.
        val fitScale = minOf(
            anchorPxW / gw,
            anchorPxH / gh,
        )
        // For example, a 200x300 px box and a 400x400 asset fit at min(0.5, 0.75) = 0.5, drawn
        // 200x200; userScale 2 makes it 400x400.
        val scale = fitScale * userScale.coerceIn(MIN_USER_SCALE, MAX_USER_SCALE)

        val drawW = gw * scale
        val drawH = gh * scale
        val anchorCx = anchorPxLeft + anchorPxW / 2f
        val anchorCy = anchorPxTop + anchorPxH / 2f

        // The rect is centred on the box centre, so scaling grows it evenly; offsetX 0.1 on a 1000
        // px canvas shifts it 100 px.
        val left = anchorCx - drawW / 2f + offsetX * canvasWidth
        val top = anchorCy - drawH / 2f + offsetY * canvasHeight
        return PlacementRect(left, top, left + drawW, top + drawH)
    }
}
