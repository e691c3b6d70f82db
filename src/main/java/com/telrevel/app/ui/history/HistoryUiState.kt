/*
 * History screen state that shows loading with no entries until the first load finishes.
 */
package com.telrevel.app.ui.history

import com.telrevel.app.domain.model.HistoryEntry

data class HistoryUiState(
    val loading: Boolean = true,
    val entries: List<HistoryEntry> = emptyList(),
)
