/*
 * Stores the garment rectangle's edges and derives its size and centre, which the mesh builders
 * read to place rows.
 */
package com.telrevel.app.ui.tryon

/** The garment placement rectangle. */
data class PlacementRect(
    val left: Float, val top: Float, val right: Float, val bottom: Float,
) {
    /**
     * Edges are never reordered, so right below left gives a negative width.
     */
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f
}
