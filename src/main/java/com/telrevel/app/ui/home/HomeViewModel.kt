/*
 * Loads up to six recent history entries once, when the view model is created, and publishes them
 * as read-only state for the home screen. Starting a new look is passed straight to the shared
 * try-on session.
 */
package com.telrevel.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telrevel.app.data.history.HistoryRepository
import com.telrevel.app.session.TryOnSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HomeViewModel(
    private val repository: HistoryRepository,
    private val session: TryOnSession,
) : ViewModel() {

    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // The repository read runs on the IO dispatcher, off the main thread.
            val recents = withContext(Dispatchers.IO) { repository.recent(RECENT_LIMIT) }
            // The whole state is replaced at once, so loading turns false in the same update that
            // delivers the list.
            _state.value = HomeUiState(loading = false, recents = recents)
        }
    }

    fun startNewLook() = session.startNewLook()

    private companion object {
        const val RECENT_LIMIT = 6
    }
}
