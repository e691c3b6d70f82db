package com.telrevel.app.domain.model

import java.util.UUID

/** One render of a processed garment on an avatar. */
data class TryOnJob(
    val id: String = UUID.randomUUID().toString(),
    val processedId: String,
    val avatarId: String,
)
