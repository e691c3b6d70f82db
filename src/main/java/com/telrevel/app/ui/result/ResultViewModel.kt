package com.telrevel.app.ui.result

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrevel.app.data.history.HistoryRepository
import com.telrevel.app.imaging.BitmapUtils
import com.telrevel.app.imaging.ImageExporter
import com.telrevel.app.session.TryOnSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Loads the current try-on result for display and lets the user save it.
 *
 * The display bitmap is sample-decoded against the filesystem path
 * ([BitmapUtils.decodeSampledFromFile]) so a large image is not decoded at full size.
 * Save to gallery runs off the main thread and surfaces its outcome as [SaveState].
 */
class ResultViewModel(
    private val appContext: Context,
    private val session: TryOnSession,
    private val historyRepository: HistoryRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(ResultUiState())
    val state: StateFlow<ResultUiState> = _state.asStateFlow()

    init {
        // The result is read once at construction, so a result set later is not picked up.
        val result = session.currentResult()
        if (result == null) {
            _state.value = ResultUiState(phase = ResultPhase.EMPTY)
        } else {
            viewModelScope.launch {
                val (imagePath, bitmap) = withContext(Dispatchers.IO) {
                    // Without a history entry, the result's own file is displayed instead.
                    val avatarName = session.currentAvatar()?.displayName ?: "Model"
                    // This runs each time the model is created with a result present, and it runs
                    // before the decode, so the entry is saved even if decoding fails.
                    val entry = historyRepository.saveFromResult(result, avatarName)
                    val path = entry?.imagePath ?: result.resultPath
                    path to BitmapUtils.decodeSampledFromFile(path, MAX_DISPLAY_DIMEN)
                }
                // A failed decode gives null and shows EMPTY, the same as having no result.
                _state.value = if (bitmap == null) {
                    ResultUiState(phase = ResultPhase.EMPTY)
                } else {
                    ResultUiState(
                        phase = ResultPhase.READY,
                        image = bitmap,
                        imagePath = imagePath,
                    )
                }
            }
        }
    }

    /** Copies the shown result into the public gallery. No-op before the image has loaded. */
    fun saveToGallery() {
        val path = _state.value.imagePath ?: return
        // Repeat taps are dropped while a save is in flight. SAVING is set before launching so the
        // next call sees it.
        if (_state.value.saveState == SaveState.SAVING) return
        _state.value = _state.value.copy(saveState = SaveState.SAVING)
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { ImageExporter.saveToGallery(appContext, path) }
            // The copy is taken from the latest state, so only saveState changes.
            _state.value = _state.value.copy(
                saveState = if (ok) SaveState.SAVED else SaveState.ERROR,
            )
        }
    }

    /** Acknowledges a one-shot save outcome by resetting it to [SaveState.IDLE]. */
    fun consumeSaveState() {
        // The UI calls this after showing SAVED or ERROR so the message appears once.
        _state.value = _state.value.copy(saveState = SaveState.IDLE)
    }

    private companion object {
        /** Bounds the decoded display bitmap. */
        const val MAX_DISPLAY_DIMEN = 1600
    }
}
