/*
 * Exposes the history screen state as a StateFlow filled from the repository. Creating the view
 * model starts a load, and each load replaces the whole state with every row read on the IO
 * dispatcher.
 */
package com.telrevel.app.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrevel.app.data.history.HistoryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryViewModel(private val repository: HistoryRepository) : ViewModel() {

    private val _state = MutableStateFlow(HistoryUiState())
    val state: StateFlow<HistoryUiState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            val rows = withContext(Dispatchers.IO) { repository.all() }
            _state.value = HistoryUiState(loading = false, entries = rows)
        }
    }

    fun delete(id: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { repository.delete(id) }
            // Runs only after the IO delete has returned in this coroutine, so the reload reads
            // the rows as they stand after the delete.
            load()
        }
    }
}
