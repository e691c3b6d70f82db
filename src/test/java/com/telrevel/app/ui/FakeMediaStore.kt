/*
 * Handles a content provider's insert, openFile, update and delete calls with in-memory
 * bookkeeping. Insert creates a temp file in the cache dir and maps a new id URI to it, and
 * openFile opens that mapped file. Update only records its values, and delete drops the mapping,
 * so tests can read files and updates afterwards.
 */
package com.telrevel.app.ui

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/** Test stand-in for the system's MediaStore provider: each inserted image is a file of its own. */
class FakeMediaStore : ContentProvider() {
    /**
     * When set, insert returns null, so callers see the insert fail.
     */
    var failInserts = false
    val files = mutableMapOf<Uri, File>()
    val updates = mutableListOf<ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (failInserts) return null
        // Ids follow the map size, so the first insert gets id 1. After a delete, the next id can
        // equal an existing one and replace that entry.
        val item = ContentUris.withAppendedId(uri, files.size + 1L)
        files[item] = File.createTempFile("media", ".jpg", context!!.cacheDir)
        return item
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files.getValue(uri), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        updates += values!!
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (files.remove(uri) != null) 1 else 0
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
}
