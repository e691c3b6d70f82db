/*
 * Tools the cutout editor offers; TAP_ERASE is CutoutEditorState's default tool.
 */
package com.telrevel.app.ui.garment.edit

enum class EditTool { TAP_ERASE, ERASE, RESTORE }
