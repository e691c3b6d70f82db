package com.telrevel.app.domain.model

/** A saved look in the history library; [imagePath] is its own copy of the result image. */
data class HistoryEntry(
    val id: String,
    val sourceResultId: String,
    val imagePath: String,
    val avatarId: String,
    val avatarName: String,
    val category: GarmentCategory,
    val createdAt: Long,
)
