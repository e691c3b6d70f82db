package com.telrevel.app.ui.capture

import com.telrevel.app.session.GarmentDraft

data class CaptureUiState(
    val phase: CapturePhase = CapturePhase.CAPTURING,
    val draft: GarmentDraft? = null,
    val error: String? = null,
)
