/*
 * Pairs a processed garment image with its adjustment, taking id and category from the image.
 */
package com.telrevel.app.domain.model

/**
 * UI overlay item.
 */
data class GarmentLayer(
    val processed: ProcessedGarmentImage,
    val adjustment: TryOnAdjustment = TryOnAdjustment(),
) {
    val id: String get() = processed.id
    val category: GarmentCategory get() = processed.category
}
