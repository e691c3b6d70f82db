/*
 * Settings screen state: stored item count, deletion in progress, one-shot deletion notice.
 */
package com.telrevel.app.ui.settings

data class SettingsUiState(
    val savedCount: Int = 0,
    val deleting: Boolean = false,
    val justDeleted: Boolean = false,
)
