package com.telrevel.app.ui.garment.edit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrevel.app.imaging.BitmapUtils
import com.telrevel.app.imaging.CutoutEditor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State holder for the manual cutout editing screen.
 *
 * Receives the garment's cutout as a PNG path and loads it into a [CutoutEditor] on a
 * background dispatcher.
 *
 * Every user-facing edit funnels through a single conflated render channel regardless of tool,
 * so a fast drag never queues unbounded re-renders; only the latest requested frame is ever
 * rasterised.
 */
class CutoutEditorViewModel(
    private val appContext: Context,
    private val cutoutPath: String,
) : ViewModel() {

    private val _state = MutableStateFlow(CutoutEditorState())
    val state: StateFlow<CutoutEditorState> = _state.asStateFlow()

    private var editor: CutoutEditor? = null
    /** True while an erase/restore stroke is in progress; drags outside a stroke are ignored. */
    private var strokeActive = false

    /** Conflated re-render requests: under a fast drag, pending requests collapse to just the latest. */
    private val renderRequests = Channel<Unit>(Channel.CONFLATED)

    init {
        // A single consumer renders the requests one at a time.
        viewModelScope.launch {
            // renderOnce suspends while the bitmap is built, so requests sent meanwhile collapse
            // into one and the next pass renders the newest edits.
            for (request in renderRequests) {
                renderOnce()
            }
        }
        // Started after the consumer, so the first render request from load has a loop waiting for
        // it.
        load()
    }

    private fun load() {
        viewModelScope.launch {
            val built = withContext(Dispatchers.Default) { buildEditor() }
            if (built == null) {
                _state.value = _state.value.copy(status = EditStatus.ERROR)
                return@launch
            }
            // Set on the main thread before READY; intents arriving earlier return at their
            // null-editor check.
            editor = built
            _state.value = _state.value.copy(
                status = EditStatus.READY,
                width = built.width,
                height = built.height,
                sensitivity = 0.5f,
                canUndo = false,
            )
            requestRender()
        }
    }

    /** Decodes the cutout from disk and caps its longest side. */
    private fun buildEditor(): CutoutEditor? {
        val source = BitmapFactory.decodeFile(cutoutPath) ?: return null
        val capped = capLongestSide(source, MAX_EDIT_DIMEN)
        // Recycle the source only when capLongestSide made a new bitmap; when it hands the source
        // back unchanged, recycling it here would destroy the pixels read just below.
        if (capped !== source) source.recycle()
        val w = capped.width
        val h = capped.height
        val argb = IntArray(w * h)
        capped.getPixels(argb, 0, w, 0, 0, w, h)
        capped.recycle()
        // Split each pixel into its RGB colour and its alpha, which serves as the baseline mask.
        val composite = IntArray(w * h)
        val baseline = IntArray(w * h)
        for (i in argb.indices) {
            composite[i] = argb[i] and 0x00FFFFFF
            // Alpha goes into a 0..255 mask and the colour keeps only RGB, so 0x80FF0000 gives
            // composite 0xFF0000 and baseline 128.
            baseline[i] = (argb[i] ushr 24) and 0xFF
        }
        return CutoutEditor(w, h, composite, baseline)
    }

    // ---- Gesture / button intents ----

    /** Changes the active paint mode. */
    fun setTool(tool: EditTool) {
        if (tool == _state.value.tool) return
        _state.value = _state.value.copy(tool = tool)
    }

    /** Sets the brush size (fraction of the shorter image edge). */
    fun setBrush(fraction: Float) {
        _state.value = _state.value.copy(brushFraction = fraction.coerceIn(0.02f, 0.25f))
    }

    /** Sets the isolation-strength slider and re-matches the mask immediately. */
    fun setSensitivity(value: Float) {
        val e = editor ?: return
        e.sensitivity = value
        // Read back from the editor rather than echoing the argument, so the slider shows the
        // value the editor kept.
        _state.value = _state.value.copy(sensitivity = e.sensitivity)  // reflect the value the editor holds
        requestRender()
    }

    /** Applies the active tool once at a normalized image coordinate. */
    fun onTap(u: Float, v: Float) {
        val e = editor ?: return
        val (x, y) = toPixel(e, u, v) ?: return
        e.beginStroke()
        when (_state.value.tool) {
            EditTool.TAP_ERASE -> e.floodErase(x, y)
            EditTool.ERASE -> e.paint(x, y, brushRadius(e), restore = false)
            EditTool.RESTORE -> e.paint(x, y, brushRadius(e), restore = true)
        }
        afterMutation(e)
    }

    /**
     * Begins an erase/restore stroke at a normalized image coordinate. Ignored while Tap-eliminate
     * is the active tool; no stroke is opened in that mode, so onDrag below stays a no-op and the
     * caller needn't branch on the current tool itself.
     */
    fun onStrokeStart(u: Float, v: Float) {
        val e = editor ?: return
        val tool = _state.value.tool
        if (tool == EditTool.TAP_ERASE) return
        val (x, y) = toPixel(e, u, v) ?: return
        e.beginStroke()
        strokeActive = true
        e.paint(x, y, brushRadius(e), restore = tool == EditTool.RESTORE)
        afterMutation(e)
    }

    /** Continues the current stroke to the next point of the drag. */
    fun onDrag(u: Float, v: Float) {
        // A drag with no stroke started, including any drag while tap-erase is active, changes
        // nothing.
        if (!strokeActive) return
        val e = editor ?: return
        val tool = _state.value.tool
        val (x, y) = toPixel(e, u, v) ?: return
        e.paint(x, y, brushRadius(e), restore = tool == EditTool.RESTORE)
        requestRender()  // paint (unlike tap-erase/undo) doesn't route through afterMutation — mid-drag feedback
    }

    fun onStrokeEnd() {
        strokeActive = false
    }

    fun undo() {
        val e = editor ?: return
        // Only a successful undo updates canUndo and re-renders.
        if (e.undo()) afterMutation(e)
    }

    /** Drops all manual edits back to the automatic result (and resets the sensitivity slider). */
    fun reset() {
        val e = editor ?: return
        e.reset()
        // Read back after reset, since reset also moves the editor's sensitivity.
        _state.value = _state.value.copy(sensitivity = e.sensitivity)
        afterMutation(e)
    }

    /**
     * Exports the edited cutout to the app cache and hands back its path, dimensions and
     * foreground coverage. Runs on a background dispatcher and reports via [onSaved] on the
     * main thread.
     */
    fun save(onSaved: (path: String, width: Int, height: Int, coverage: Float) -> Unit) {
        val e = editor ?: return
        if (_state.value.status == EditStatus.SAVING) return  // no double-save from a repeated tap while this is already in flight
        _state.value = _state.value.copy(status = EditStatus.SAVING)
        viewModelScope.launch {
            val result = withContext(Dispatchers.Default) {
                val argb = e.exportArgb()
                // Fraction of pixels that are mostly opaque in the final mask.
                val coverage = if (argb.isEmpty()) 0f
                    else argb.count { it ushr 24 and 0xFF >= 128 }.toFloat() / argb.size
                val bmp = Bitmap.createBitmap(argb, e.width, e.height, Bitmap.Config.ARGB_8888)
                val file = BitmapUtils.savePngToCache(appContext, bmp, "cutout_edit")
                bmp.recycle()
                SaveResult(file.absolutePath, e.width, e.height, coverage)
            }
            // Cleared before the callback so a later save is accepted again.
            _state.value = _state.value.copy(status = EditStatus.READY)
            onSaved(result.path, result.width, result.height, result.coverage)
        }
    }

    // ---- Internals ----

    private fun afterMutation(e: CutoutEditor) {
        _state.value = _state.value.copy(canUndo = e.canUndo)
        requestRender()
    }

    /** Requests a render without blocking; coalesces if one is already pending. */
    private fun requestRender() {
        renderRequests.trySend(Unit)
    }

    private suspend fun renderOnce() {
        // A request arriving before the load finishes renders nothing.
        val e = editor ?: return
        val bmp = withContext(Dispatchers.Default) {
            val argb = e.toArgb()
            Bitmap.createBitmap(argb, e.width, e.height, Bitmap.Config.ARGB_8888)
        }
        _state.value = _state.value.copy(preview = bmp)
    }

    /** Brush radius in working pixels from the user's fraction-of-short-edge setting. */
    private fun brushRadius(e: CutoutEditor): Int =
        max(2, (_state.value.brushFraction * minOf(e.width, e.height)).roundToInt())

    /** Maps a normalized view coordinate to working-bitmap pixels, or null for a coordinate outside [0,1]. */
    private fun toPixel(e: CutoutEditor, u: Float, v: Float): Pair<Int, Int>? {
        // Off-image touches map to null, and every intent then returns without mutating.
        if (u < 0f || v < 0f || u > 1f || v > 1f) return null
        // Rounding u = 1 lands one past the last column (1024 on a 1024-wide image), so the result
        // is clamped to width - 1.
        val x = (u * e.width).roundToInt().coerceIn(0, e.width - 1)
        val y = (v * e.height).roundToInt().coerceIn(0, e.height - 1)
        return x to y
    }

    /** Downscales so the longest side is at most [maxDimen]; returns the source as-is when already that small. */
    private fun capLongestSide(src: Bitmap, maxDimen: Int): Bitmap {
        val longest = maxOf(src.width, src.height)
        // Returning the same instance is what the identity check in buildEditor relies on.
        if (longest <= maxDimen) return src
        val scale = maxDimen.toFloat() / longest
        // Keeps very thin images at least one pixel on each side; 4096x3072 scales by 0.25 to
        // 1024x768.
        val w = (src.width * scale).roundToInt().coerceAtLeast(1)
        val h = (src.height * scale).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, w, h, true)
    }

    private data class SaveResult(val path: String, val width: Int, val height: Int, val coverage: Float)

    private companion object {
        /** Longest-edge cap for the editing round-trip. */
        const val MAX_EDIT_DIMEN = 1024
    }
}
