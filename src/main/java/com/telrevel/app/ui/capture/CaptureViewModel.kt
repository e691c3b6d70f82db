package com.telrevel.app.ui.capture

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrevel.app.BuildConfig
import com.telrevel.app.imaging.BitmapUtils
import com.telrevel.app.imaging.ImageQuality
import com.telrevel.app.session.GarmentDraft
import com.telrevel.app.session.GarmentSource
import com.telrevel.app.session.TryOnSession
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State machine for the CAPTURE step: capturing -> processing -> review -> (confirm | retake).
 *
 * On a successful pick/shot:
 *  1. decode the image into a normalized Bitmap
 *  2. run the quality checks off the main thread
 *  3. re-encode it to a JPEG in the cache
 *  4. publish the result so the UI can show the preview + quality warnings
 */
class CaptureViewModel(
    private val appContext: Context,
    private val session: TryOnSession,
) : ViewModel() {

    private val _state = MutableStateFlow(CaptureUiState())
    val state: StateFlow<CaptureUiState> = _state.asStateFlow()

    /** Called after the camera has written a photo to [file]. */
    fun onPhotoCaptured(file: File) {
        // Only camera shots pass a rawCopy, and it is deleted whether or not processing succeeds;
        // a gallery Uri is never deleted.
        process(Uri.fromFile(file), GarmentSource.CAMERA, rawCopy = file)
    }

    /** Called when the user picks a photo from the gallery. */
    fun onPhotoPicked(uri: Uri) {
        process(uri, GarmentSource.GALLERY, rawCopy = null)
    }

    private fun process(uri: Uri, source: GarmentSource, rawCopy: File?) {
        // Clears the previous error so it is not shown again during processing.
        _state.value = _state.value.copy(phase = CapturePhase.PROCESSING, error = null)

        viewModelScope.launch {
            // Decoding, quality analysis and the JPEG write all run off the main thread.
            val outcome = withContext(Dispatchers.Default) { buildDraft(uri, source) }

            // The raw camera JPEG is now redundant — the normalized copy in the cache is
            // what the rest of the pipeline reads.
            rawCopy?.let { runCatching { it.delete() } }

            // Replaces the whole state rather than copying, so a failure also drops any earlier
            // draft and returns to CAPTURING carrying only the error.
            _state.value = when (outcome) {
                is DraftResult.Ok -> CaptureUiState(phase = CapturePhase.REVIEW, draft = outcome.draft)
                is DraftResult.Fail -> CaptureUiState(
                    phase = CapturePhase.CAPTURING,
                    error = errorText(outcome.reason),
                )
            }
        }
    }

    /**
     * Every Throwable, and a null from the decoder, becomes Fail, so the launched coroutine never
     * ends with an exception.
     */
    private fun buildDraft(uri: Uri, source: GarmentSource): DraftResult = try {
        val bitmap = BitmapUtils.loadNormalizedBitmap(appContext, uri)
            ?: return DraftResult.Fail("decoder returned null")
        val quality = ImageQuality.analyze(BitmapUtils.toGrayImage(bitmap))
        val outFile = BitmapUtils.saveJpegToCache(appContext, bitmap, "garment")
        val draft = GarmentDraft(
            filePath = outFile.absolutePath,
            widthPx = bitmap.width,
            heightPx = bitmap.height,
            source = source,
            quality = quality,
        )
        // Recycled only after its width and height are read and the JPEG is written; the draft
        // keeps just the path and size.
        bitmap.recycle()
        DraftResult.Ok(draft)
    } catch (t: Throwable) {
        // Log the real cause; the reason string carries the exception type and message.
        Log.e(TAG, "buildDraft failed for $uri (source=$source)", t)
        DraftResult.Fail("${t.javaClass.simpleName}: ${t.message ?: "no message"}")
    }

    /**
     * User-facing line. Debug builds append the cause; release builds show the generic message.
     */
    private fun errorText(reason: String): String =
        if (BuildConfig.DEBUG) "Couldn't read that photo — $reason"
        else GENERIC_ERROR

    /** "Take a new photo" — discard the draft and its on-disk JPEG, return to the camera. */
    fun onRetake() {
        // Delete before resetting, because the reset state no longer holds the draft's path.
        _state.value.draft?.let { runCatching { File(it.filePath).delete() } }
        _state.value = CaptureUiState(phase = CapturePhase.CAPTURING)
    }

    /** "Use this photo" — commit the draft to the session and let the caller advance. */
    fun confirmDraft(): Boolean {
        // Returns false and leaves the session unchanged when there is no draft.
        val draft = _state.value.draft ?: return false
        session.setGarment(draft)
        return true
    }

    fun consumeError() {
        _state.value = _state.value.copy(error = null)
    }

    private sealed interface DraftResult {
        data class Ok(val draft: GarmentDraft) : DraftResult
        data class Fail(val reason: String) : DraftResult
    }

    private companion object {
        /** Logcat tag for grepping the capture pipeline: `adb logcat -s TelreVelCapture:E`. */
        const val TAG = "TelreVelCapture"

        const val GENERIC_ERROR = "Couldn't read that photo. Please try another."
    }
}
