package com.telrevel.app.ui.tryon

import android.graphics.Bitmap

import com.telrevel.app.imaging.BitmapUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Suspend function object for rememberCutoutThumb that decodes a downsampled cutout thumbnail. */
private class CutoutThumbDecoder(
    private val path: String,
) : suspend (CoroutineScope) -> Bitmap? {
    /**
     * The nullable result from BitmapUtils.decodeSampledFromFile passes straight through, so
     * callers must handle a null thumbnail.
     */
    override suspend fun invoke(scope: CoroutineScope): Bitmap? =
        BitmapUtils.decodeSampledFromFile(path, 160)
}

/** The layer strip's thumbnail of a cutout, through [CutoutThumbDecoder]. */
internal suspend fun loadCutoutThumb(path: String): Bitmap? = coroutineScope { CutoutThumbDecoder(path)(this) }
