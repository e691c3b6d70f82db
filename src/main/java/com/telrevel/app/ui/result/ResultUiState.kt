/*
 * Snapshot of the result screen's state; the defaults mean loading, with no image, path or save
 * attempt yet.
 */
package com.telrevel.app.ui.result

import android.graphics.Bitmap

data class ResultUiState(
    val phase: ResultPhase = ResultPhase.LOADING,
    val image: Bitmap? = null,
    val imagePath: String? = null,
    val saveState: SaveState = SaveState.IDLE,
)
