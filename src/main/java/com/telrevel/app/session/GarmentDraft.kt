package com.telrevel.app.session

import com.telrevel.app.imaging.QualityReport
import java.util.UUID

/** Garment photo chosen for the session, together with its quality check. */
data class GarmentDraft(
    val filePath: String,
    val widthPx: Int,
    val heightPx: Int,
    val source: GarmentSource,
    val quality: QualityReport,
    val id: String = UUID.randomUUID().toString(),
)
