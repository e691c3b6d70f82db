package com.telrevel.app.ui.tryon

import com.telrevel.app.domain.model.GarmentCategory
import com.telrevel.app.domain.model.GarmentLayer

/** Decides which garment layers sit in front of others. Pure and platform-free
 *  so the stacking order is unit-testable. Higher [zIndex] composites later,
 *  i.e. renders on top.
 *
 *  - [GarmentCategory.LOWER_BODY] composites as the base (index 0).
 *  - [GarmentCategory.DRESS] sits over the lower body (index 1).
 *  - Every other category sits over those (index 2).
 *  - [GarmentCategory.OUTERWEAR] goes on top (index 3).
 */
object GarmentStack {

    /**
     * Any category not listed, including one added later, falls to 2: above the lower body and
     * dress, below outerwear.
     */
    fun zIndex(category: GarmentCategory): Int = when (category) {
        GarmentCategory.LOWER_BODY -> 0
        GarmentCategory.DRESS -> 1
        GarmentCategory.OUTERWEAR -> 3
        else -> 2
    }

    /** Returns the layers in composite order (first drawn → last drawn),
     *  i.e. ascending z-index. The topmost (highest z) is last. Stable for
     *  equal indices — two same-category layers keep their input order. */
    fun order(layers: List<GarmentLayer>): List<GarmentLayer> =
        layers.sortedBy { zIndex(it.category) }
}
