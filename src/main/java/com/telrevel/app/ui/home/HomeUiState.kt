/*
 * Home screen state: it starts loading with no recent entries until the view model fills them.
 */
package com.telrevel.app.ui.home

import com.telrevel.app.domain.model.HistoryEntry

data class HomeUiState(
    val loading: Boolean = true,
    val recents: List<HistoryEntry> = emptyList(),
)
