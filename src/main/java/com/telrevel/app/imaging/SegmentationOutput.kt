/*
 * Pairs a cutout bitmap with its coverage and a suggested garment category.
 */
package com.telrevel.app.imaging

import android.graphics.Bitmap
import com.telrevel.app.domain.model.GarmentCategory

class SegmentationOutput(
    val cutout: Bitmap,
    val coverage: Float,
    val suggestedCategory: GarmentCategory,
)
