package com.telrevel.app.ui.garment

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telrevel.app.domain.model.GarmentCategory
import com.telrevel.app.domain.model.ProcessedGarmentImage
import com.telrevel.app.imaging.BitmapUtils
import com.telrevel.app.imaging.GarmentSegmenter
import com.telrevel.app.session.TryOnSession

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Produces the product cutout for the review screen.
 *
 * Processing runs as soon as the screen opens and is re-run when the user
 * flips the background-removal switch. Confirming commits the processed
 * layer to the session.
 */
class GarmentReviewViewModel(
    private val appContext: Context,
    private val session: TryOnSession,
    private val segmenter: GarmentSegmenter,
) : ViewModel() {

    private val _state = MutableStateFlow(GarmentReviewState())
    val state: StateFlow<GarmentReviewState> = _state.asStateFlow()

    private var processJob: Job? = null

    init {
        // Without a garment nothing is processed and the screen starts EMPTY.
        if (session.currentGarment() == null) {
            _state.value = GarmentReviewState(phase = ReviewPhase.EMPTY)
        } else {
            process()
        }
    }

    /** Re-processes only when the switch actually changed value. */
    fun setRemoveBackground(enabled: Boolean) {
        // Ignoring an unchanged value avoids a redundant segmentation run.
        if (enabled == _state.value.removeBackground) return
        _state.value = _state.value.copy(removeBackground = enabled)
        process()
    }

    fun selectCategory(category: GarmentCategory) {
        _state.value = _state.value.copy(selectedCategory = category)
    }

    /** Opens the interactive mask editor. */
    fun startEditing() {
        if (!_state.value.canEdit) return
        _state.value = _state.value.copy(editing = true)
    }

    /** Closes the editor without changing the cutout. */
    fun stopEditing() {
        if (!_state.value.editing) return
        _state.value = _state.value.copy(editing = false)
    }

    /**
     * The editor produced a recomposited cutout that is already on disk, so this
     * only swaps the path and closes the editor. The quality hint follows the
     * edited coverage.
     */
    fun applyEditedCutout(path: String, width: Int, height: Int, coverage: Float) {
        _state.value = _state.value.copy(
            cutoutPath = path,
            cutoutWidth = width,
            cutoutHeight = height,
            coverage = coverage,
            editing = false,
        )
    }

    private fun process() {
        val draft = session.currentGarment() ?: return
        // Read once here, so a run keeps the switch value it was started with.
        val removeBg = _state.value.removeBackground
        // Snapshot taken before PROCESSING is set, so hadResult and a category picked during the
        // run are judged against the state when this run started.
        val previous = _state.value
        val hadResult = previous.cutoutPath != null
        // While PROCESSING, canEdit and showQualityHint are false, so the editor cannot open on a
        // cutout about to be replaced.
        _state.value = _state.value.copy(phase = ReviewPhase.PROCESSING)

        // Cancelling the earlier run means only the latest one writes the state; once cancelled,
        // withContext throws on return, so its write is skipped.
        processJob?.cancel()
        processJob = viewModelScope.launch {
            val result = withContext(Dispatchers.Default) {
                // Load the source downscaled to 1024px.
                val source = BitmapUtils.loadNormalizedBitmap(appContext, File(draft.filePath), 1024)
                    ?: return@withContext null
                val output = segmenter.segment(source, removeBg)
                val file = BitmapUtils.savePngToCache(appContext, output.cutout, "cutout")
                CutoutInfo(
                    path = file.absolutePath,
                    width = output.cutout.width,
                    height = output.cutout.height,
                    coverage = output.coverage,
                    suggested = output.suggestedCategory,
                ).also {
                    // Width and height were already copied into CutoutInfo, so both bitmaps can be
                    // recycled once the PNG is written.
                    output.cutout.recycle()
                    source.recycle()
                }
            }
            _state.value = if (result == null) {
                // A source that fails to load ends in EMPTY; the copy keeps any earlier cutout
                // fields.
                _state.value.copy(phase = ReviewPhase.EMPTY)
            } else {
                // The first run adopts the engine's suggestion unless a category was picked
                // meanwhile; re-runs keep the selected category.
                _state.value.copy(
                    phase = ReviewPhase.READY,
                    cutoutPath = result.path,
                    cutoutWidth = result.width,
                    cutoutHeight = result.height,
                    coverage = result.coverage,
                    selectedCategory = if (hadResult || _state.value.selectedCategory != previous.selectedCategory) {
                        _state.value.selectedCategory
                    } else {
                        result.suggested
                    },
                )
            }
        }
    }

    /** Returns true if a layer was committed; false if there was nothing to confirm. */
    fun confirm(): Boolean {
        val s = _state.value
        val draft = session.currentGarment() ?: return false
        // Phase is not checked, so any cutout path present is committed with the current category.
        val path = s.cutoutPath ?: return false
        session.addLayer(
            ProcessedGarmentImage(
                sourceId = draft.id,
                cutoutPath = path,
                category = s.selectedCategory,
                width = s.cutoutWidth,
                height = s.cutoutHeight,
                coverage = s.coverage,
            )
        )
        return true
    }

    private data class CutoutInfo(
        val path: String,
        val width: Int,
        val height: Int,
        val coverage: Float,
        val suggested: GarmentCategory,
    )
}
