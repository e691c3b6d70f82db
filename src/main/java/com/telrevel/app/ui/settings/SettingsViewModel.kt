/*
 * Exposes the settings screen state as a StateFlow that is updated from viewModelScope coroutines.
 * The stored count loads at construction and on each refresh. Deletion clears the repository and
 * the cached garments directory on the IO dispatcher, then resets the state. justDeleted stays set
 * until consumeJustDeleted clears it.
 */
package com.telrevel.app.ui.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrevel.app.data.history.HistoryRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsViewModel(
    private val appContext: Context,
    private val repository: HistoryRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            val n = withContext(Dispatchers.IO) { repository.count() }
            _state.value = _state.value.copy(savedCount = n)
        }
    }

    fun deleteAllData() {
        // The deleting flag is set synchronously before launching, so a second call made before
        // the work finishes returns here.
        if (_state.value.deleting) return
        _state.value = _state.value.copy(deleting = true)
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                repository.deleteAll()
                // runCatching swallows any failure while removing the cached files.
                runCatching { File(appContext.cacheDir, "garments").deleteRecursively() }
            }
            // Builds a fresh state rather than copying, so every field is reset together.
            _state.value = SettingsUiState(savedCount = 0, deleting = false, justDeleted = true)
        }
    }

    fun consumeJustDeleted() {
        _state.value = _state.value.copy(justDeleted = false)
    }
}
