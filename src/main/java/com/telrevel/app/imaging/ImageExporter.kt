/*
 * Copies an existing image file into the shared image collection and builds a chooser intent that
 * shares the file through a FileProvider URI. Saving inserts a MediaStore row, streams the file's
 * bytes into it, and on Android 10 and later then clears the pending flag. shareIntent needs a
 * FileProvider declared under the authority built from the package name that covers the file's
 * directory.
 */
package com.telrevel.app.imaging

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/** Saves a generated image to the gallery and produces share intents. */
object ImageExporter {

    private const val ALBUM = "TelreVel"

    /**
     * Must equal the authority declared for the FileProvider in the manifest, or getUriForFile
     * fails.
     */
    private val Context.authority: String get() = "$packageName.fileprovider"

    /** Copies the image at [imagePath] into MediaStore. Returns true on success. */
    fun saveToGallery(context: Context, imagePath: String): Boolean {
        val source = File(imagePath)
        if (!source.exists()) return false
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            // The name is made unique per save by the current time in milliseconds.
            put(MediaStore.Images.Media.DISPLAY_NAME, "TelreVel_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later the image goes to Pictures/TelreVel and stays hidden from other
                // apps while IS_PENDING is 1.
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/$ALBUM")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        // A null insert means no row exists, so there is nothing to delete.
        val uri = resolver.insert(collection, values) ?: return false
        // Any exception from opening, copying or updating is caught; the failure branch deletes
        // the partly written row, itself guarded, so no broken entry remains.
        return runCatching {
            (resolver.openOutputStream(uri) ?: throw IllegalStateException("Could not open output stream")).use { out ->
                source.inputStream().use { input -> input.copyTo(out) }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Clearing IS_PENDING only after the copy finishes publishes the complete image;
                // below Q no pending flag was set.
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            }
        }.fold(
            onSuccess = { true },
            onFailure = {
                runCatching { resolver.delete(uri, null, null) }
                false
            },
        )
    }

    fun shareIntent(context: Context, imagePath: String): Intent {
        val uri = FileProvider.getUriForFile(context, context.authority, File(imagePath))
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The read grant is set on both the inner intent and the chooser so the receiving app can
        // open the content URI.
        return Intent.createChooser(intent, "Share your look").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
