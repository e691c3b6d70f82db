package com.telrevel.app.domain.model

import java.util.UUID

/** A garment cutout ready for try-on: the PNG at [cutoutPath] with its size and mask coverage. */
data class ProcessedGarmentImage(
    val id: String = UUID.randomUUID().toString(),
    val sourceId: String,
    val cutoutPath: String,
    val category: GarmentCategory,
    val width: Int,
    val height: Int,
    val coverage: Float,
    val fabricType: FabricType = FabricType.STANDARD,
)
