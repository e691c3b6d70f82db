/*
 * Immutable snapshot of the cutout editor's state; the defaults mean loading, no preview, zero
 * size, the tap-erase tool and nothing to undo.
 */
package com.telrevel.app.ui.garment.edit

import android.graphics.Bitmap

data class CutoutEditorState(
    val status: EditStatus = EditStatus.LOADING,
    val preview: Bitmap? = null,
    val width: Int = 0,
    val height: Int = 0,
    val tool: EditTool = EditTool.TAP_ERASE,
    val brushFraction: Float = 0.06f,
    val sensitivity: Float = 0.5f,
    val canUndo: Boolean = false,
)
