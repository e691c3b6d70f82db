package com.telrevel.app.ui.capture

import com.telrevel.app.session.GarmentDraft

/** CAPTURING waits for a photo, PROCESSING checks it, REVIEW shows [draft] for a decision. */
enum class CapturePhase { CAPTURING, PROCESSING, REVIEW }

data class CaptureUiState(
    val phase: CapturePhase = CapturePhase.CAPTURING,
    val draft: GarmentDraft? = null,
    val error: String? = null,
)
