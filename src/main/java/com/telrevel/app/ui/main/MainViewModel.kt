/*
 * Reads the onboarding flag once and exposes the start route as state, which stays Loading until
 * that read finishes. Marking onboarding complete only writes the flag.
 */
package com.telrevel.app.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telrevel.app.data.prefs.AppPreferences
import com.telrevel.app.ui.navigation.Routes

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/** Decides the start destination from the onboarding flag and lets it be marked complete. */
class MainViewModel(
    private val appPreferences: AppPreferences,
) : ViewModel() {

    /**
     * Loading lasts until the flag is read; Ready holds the chosen route.
     */
    sealed interface StartUiState {
        data object Loading : StartUiState
        data class Ready(val startRoute: String) : StartUiState
    }

    private val _state = MutableStateFlow<StartUiState>(StartUiState.Loading)
    val state: StateFlow<StartUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Only the first emitted value is used, so a later change, including one from
            // markOnboardingComplete, never updates the published route; true gives HOME and false
            // gives ONBOARDING.
            val done = appPreferences.onboardingCompleted.first()
            _state.value = StartUiState.Ready(if (done) Routes.HOME else Routes.ONBOARDING)
        }
    }

    fun markOnboardingComplete() {
        viewModelScope.launch { appPreferences.setOnboardingCompleted(true) }
    }
}
