/*
 * Records one garment upload; id, creation time and CAPTURED status default per construction.
 */
package com.telrevel.app.domain.model

import java.util.UUID

data class GarmentUpload(
    val id: String = UUID.randomUUID().toString(),
    val sourceUri: String,
    val createdAt: Long = System.currentTimeMillis(),
    val status: UploadStatus = UploadStatus.CAPTURED,
)
