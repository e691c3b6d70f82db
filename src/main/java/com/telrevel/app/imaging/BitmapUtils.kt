package com.telrevel.app.imaging

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.util.UUID

/** Decoding, normalizing and caching of the photos and cutouts that the pipeline passes around. */
object BitmapUtils {

    private const val DEFAULT_MAX_SIDE = 2048
    private const val JPEG_QUALITY = 92

    /**
     * Decodes [uri] upright (EXIF orientation applied) as ARGB_8888 with its longest side at most
     * [maxSide]. Null when the stream can't be opened or holds no image.
     */
    fun loadNormalizedBitmap(context: Context, uri: Uri, maxSide: Int = DEFAULT_MAX_SIDE): Bitmap? {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (resolver.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxSide)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        val orientation = runCatching {
            resolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        val scale = minOf(1f, maxSide.toFloat() / maxOf(decoded.width, decoded.height))
        if (degrees == 0f && scale == 1f && decoded.config == Bitmap.Config.ARGB_8888) return decoded
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(degrees)
        }
        val upright = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        if (upright !== decoded) decoded.recycle()
        return if (upright.config == Bitmap.Config.ARGB_8888) upright
        else upright.copy(Bitmap.Config.ARGB_8888, false).also { upright.recycle() }
    }

    fun loadNormalizedBitmap(context: Context, file: File, maxSide: Int = DEFAULT_MAX_SIDE): Bitmap? =
        loadNormalizedBitmap(context, Uri.fromFile(file), maxSide)

    /** Rec. 601 luma (0..255) of every pixel, row-major. */
    fun toGrayImage(bitmap: Bitmap): GrayImage {
        val w = bitmap.width
        val h = bitmap.height
        val px = IntArray(w * h)
        bitmap.getPixels(px, 0, w, 0, 0, w, h)
        for (i in px.indices) {
            val c = px[i]
            px[i] = (((c ushr 16) and 0xFF) * 299 + ((c ushr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
        }
        return GrayImage(px, w, h)
    }

    fun saveJpegToCache(context: Context, bitmap: Bitmap, prefix: String): File =
        saveToCache(context, bitmap, prefix, Bitmap.CompressFormat.JPEG, "jpg")

    fun savePngToCache(context: Context, bitmap: Bitmap, prefix: String): File =
        saveToCache(context, bitmap, prefix, Bitmap.CompressFormat.PNG, "png")

    /** Decodes [path] subsampled by a power of two so that its longest side comes near [maxDimen]. */
    fun decodeSampledFromFile(path: String, maxDimen: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxDimen) }
        return BitmapFactory.decodeFile(path, opts)
    }

    /** Largest power of two that keeps the longest side at or above [maxSide]. */
    private fun sampleSize(width: Int, height: Int, maxSide: Int): Int {
        val longest = maxOf(width, height)
        var sample = 1
        while (longest / (sample * 2) >= maxSide) sample *= 2
        return sample
    }

    /** Writes into `cacheDir/garments`, the folder the FileProvider and "delete all data" cover. */
    private fun saveToCache(
        context: Context,
        bitmap: Bitmap,
        prefix: String,
        format: Bitmap.CompressFormat,
        extension: String,
    ): File {
        val dir = File(context.cacheDir, "garments").apply { mkdirs() }
        val file = File(dir, "${prefix}_${UUID.randomUUID()}.$extension")
        file.outputStream().use { out ->
            check(bitmap.compress(format, JPEG_QUALITY, out)) { "Could not encode $file" }
        }
        return file
    }
}
