/*
 * Phases of the cutout editor, held in CutoutEditorState.status, starting at LOADING.
 */
package com.telrevel.app.ui.garment.edit

enum class EditStatus { LOADING, READY, SAVING, ERROR }
