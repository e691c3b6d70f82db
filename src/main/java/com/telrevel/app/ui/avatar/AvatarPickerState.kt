/*
 * Immutable avatar picker state, replaced wholesale through copy on each selection.
 */
package com.telrevel.app.ui.avatar

import com.telrevel.app.domain.model.AvatarModel

/**
 * A null selectedId makes AvatarPickerViewModel.confirm return false.
 */
data class AvatarPickerState(
    val avatars: List<AvatarModel> = emptyList(),
    val selectedId: String? = null,
)
