/*
 * Drives a garment try-on screen whose layers, selection and avatar live in the session, while the
 * view model mirrors them into a state flow with a rendered preview. Each edit checks the phase,
 * changes the session, copies its layers into the state and calls rerender. Rerender composes a
 * preview off the main thread and keeps only the newest job. Saving composes a taller image,
 * writes it to a cached JPEG, stores the result in the session and then calls back.
 */
package com.telrevel.app.ui.tryon

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrevel.app.domain.model.FabricType
import com.telrevel.app.domain.model.TryOnAdjustment
import com.telrevel.app.domain.model.TryOnJob
import com.telrevel.app.domain.model.TryOnResult
import com.telrevel.app.imaging.BitmapUtils
import com.telrevel.app.session.TryOnSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Compositing à la carte: each garment is an independent layer over the body. */
class TryOnViewModel(
    private val appContext: Context,
    private val session: TryOnSession,
) : ViewModel() {

    /**
     * Starts from the default state, which init overwrites at once.
     */
    private val _state = MutableStateFlow(TryOnUiState())
    val state: StateFlow<TryOnUiState> = _state.asStateFlow()

    /**
     * Only the newest preview job is kept, so an older render cannot overwrite a newer preview.
     */
    private var renderJob: Job? = null

    init {
        // A render needs both layers and an avatar, so without either the phase becomes EMPTY and
        // the guarded edit methods return early.
        if (session.currentLayers().isNotEmpty() && session.currentAvatar() != null) {
            _state.value = _state.value.copy(
                layers = session.currentLayers(),
                selectedLayerId = session.selectedLayer()?.id,
            )
            rerender()
        } else {
            _state.value = TryOnUiState(phase = TryOnPhase.EMPTY)
        }
    }

    /** Selects the active layer (the one the adjustments act on). */
    fun selectLayer(layerId: String) {
        if (_state.value.phase == TryOnPhase.EMPTY) return
        session.selectLayer(layerId)
        _state.value = _state.value.copy(selectedLayerId = session.selectedLayer()?.id)
    }

    /** Removes a garment. Always leaves at least one. */
    fun removeLayer(layerId: String) {
        // The size check runs before removal: with two layers one can go, and with one left
        // further calls are ignored.
        if (session.currentLayers().size <= 1) return
        session.removeLayer(layerId)
        _state.value = _state.value.copy(
            layers = session.currentLayers(),
            selectedLayerId = session.selectedLayer()?.id,
        )
        rerender()
    }

    // --- Adjustments to the selected layer ------------------------------------
    fun setScale(scale: Float) = updateSelectedAdjustment { it.copy(scale = scale) }

    /**
     * Offsets accumulate and are clamped, so offsetX 0.35 plus dx 0.1 gives 0.45, stored as 0.4.
     */
    fun nudge(dx: Float, dy: Float) = updateSelectedAdjustment {
        it.copy(
            offsetX = (it.offsetX + dx).coerceIn(-0.4f, 0.4f),
            offsetY = (it.offsetY + dy).coerceIn(-0.4f, 0.4f),
        )
    }

    /** Tilts the garment, limited to ±MAX_TILT_DEG degrees. */
    fun setRotation(degrees: Float) = updateSelectedAdjustment {
        // For example, 60 degrees is stored as 45 and -90 as -45.
        it.copy(rotationDeg = degrees.coerceIn(-MAX_TILT_DEG, MAX_TILT_DEG))
    }

    /**
     * Drops every scale, offset and tilt change on the selected layer by putting back a default
     * adjustment.
     */
    fun resetAdjustment() = updateSelectedAdjustment { TryOnAdjustment() }

    /** Changes the fabric type of the selected garment. */
    fun setFabric(fabric: FabricType) {
        if (_state.value.phase == TryOnPhase.EMPTY) return
        val selected = session.selectedLayer() ?: return
        session.updateFabric(selected.id, fabric)
        _state.value = _state.value.copy(layers = session.currentLayers())
        rerender()
    }

    private fun updateSelectedAdjustment(transform: (TryOnAdjustment) -> TryOnAdjustment) {
        if (_state.value.phase == TryOnPhase.EMPTY) return
        val selected = session.selectedLayer() ?: return
        // The transform gets the session's current adjustment, so successive nudges build on the
        // stored value.
        session.updateAdjustment(selected.id, transform(selected.adjustment))
        _state.value = _state.value.copy(layers = session.currentLayers())
        rerender()
    }

    private fun rerender() {
        val avatar = session.currentAvatar() ?: return
        val layers = session.currentLayers()
        if (layers.isEmpty()) return
        // Cancelling makes the old coroutine throw when its withContext returns, so its finished
        // bitmap never reaches the state.
        renderJob?.cancel()
        renderJob = viewModelScope.launch {
            val bmp = withContext(Dispatchers.Default) {
                TryOnComposer.compose(appContext, avatar, layers, PREVIEW_HEIGHT)
            }
            // The first finished render moves the phase to READY; a save in progress stays SAVING.
            val phase = if (_state.value.phase == TryOnPhase.SAVING) TryOnPhase.SAVING else TryOnPhase.READY
            _state.value = _state.value.copy(phase = phase, preview = bmp)
        }
    }

    /** Renders the whole look at high resolution and saves it as the session's result. */
    fun saveResult(onSaved: () -> Unit) {
        val avatar = session.currentAvatar() ?: return
        val layers = session.currentLayers()
        // The SAVING check stops a second save from starting while one is running.
        if (layers.isEmpty() || _state.value.phase == TryOnPhase.SAVING) return
        _state.value = _state.value.copy(phase = TryOnPhase.SAVING)
        // This job is not kept in renderJob, so later preview renders cannot cancel a save.
        viewModelScope.launch {
            val result = withContext(Dispatchers.Default) {
                val bmp = TryOnComposer.compose(appContext, avatar, layers, RESULT_HEIGHT)
                val file = BitmapUtils.saveJpegToCache(appContext, bmp, prefix = "result")
                // The bitmap is recycled once the file is written, and only the file path goes
                // into the result.
                bmp.recycle()
                // The job id and category come from the first layer only.
                TryOnResult(
                    jobId = TryOnJob(
                        processedId = layers.first().processed.id,
                        avatarId = avatar.id,
                    ).id,
                    avatarId = avatar.id,
                    category = layers.first().category,
                    resultPath = file.absolutePath,
                )
            }
            session.setResult(result)
            _state.value = _state.value.copy(phase = TryOnPhase.READY)
            onSaved()
        }
    }

    private companion object {
        /**
         * Previews render shorter than the saved result to keep edits fast.
         */
        const val PREVIEW_HEIGHT = 1280
        const val RESULT_HEIGHT = 1600
        const val MAX_TILT_DEG = 45f
    }
}
