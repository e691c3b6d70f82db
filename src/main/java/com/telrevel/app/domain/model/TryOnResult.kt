package com.telrevel.app.domain.model

import java.util.UUID

/** A rendered try-on composite. */
data class TryOnResult(
    val id: String = UUID.randomUUID().toString(),
    val jobId: String,
    val avatarId: String,
    val category: GarmentCategory,
    val resultPath: String,
    val thumbPath: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
