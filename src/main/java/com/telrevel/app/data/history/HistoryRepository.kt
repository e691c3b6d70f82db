package com.telrevel.app.data.history

import android.content.Context
import com.telrevel.app.domain.model.GarmentCategory
import com.telrevel.app.domain.model.HistoryEntry
import com.telrevel.app.domain.model.TryOnResult
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Manages the saved-look library. Files + a JSON index in app storage. */
class HistoryRepository(context: Context) {
    private val appContext = context.applicationContext
    private val dir = File(appContext.filesDir, "history").apply { mkdirs() }
    private val indexFile = File(dir, "index.json")
    /**
     * Serializes each read-modify-write of the index within this instance.
     */
    private val lock = Any()

    fun all(): List<HistoryEntry> = synchronized(lock) { readIndex().sortedByDescending { it.createdAt } }
    /**
     * Newest first, since all() sorts by createdAt descending; a negative limit throws.
     */
    fun recent(limit: Int): List<HistoryEntry> = all().take(limit)
    fun count(): Int = all().size

    /** Copies the result image into history. No-op (returns existing) if already saved. */
    fun saveFromResult(result: TryOnResult, avatarName: String): HistoryEntry? = synchronized(lock) {
        val source = File(result.resultPath)
        if (!source.exists()) return null
        // Deduplicates by source result; if the saved copy has vanished, a fresh copy and entry
        // are made instead.
        readIndex().firstOrNull { it.sourceResultId == result.id }?.let {
            if (File(it.imagePath).exists()) return it
        }
        val newId = UUID.randomUUID().toString()
        val dest = File(dir, "$newId.jpg")
        // A failed copy returns null before the index is touched.
        runCatching { source.copyTo(dest, overwrite = true) }.getOrElse { return null }
        val entry = HistoryEntry(
            id = newId, sourceResultId = result.id, imagePath = dest.absolutePath,
            avatarId = result.avatarId, avatarName = avatarName, category = result.category,
            createdAt = System.currentTimeMillis(),
        )
        // A failed index write drops the copy and returns null, as a failed copy does.
        if (!writeIndex(readIndex() + entry)) {
            dest.delete()
            return null
        }
        entry
    }

    fun delete(id: String) = synchronized(lock) {
        val list = readIndex()
        val target = list.firstOrNull { it.id == id }
        if (target != null) {
            // A failed file delete is ignored; the entry leaves the index regardless.
            runCatching { File(target.imagePath).delete() }
            writeIndex(list.filterNot { it.id == id })
        }
    }

    fun deleteAll() = synchronized(lock) {
        readIndex().forEach { runCatching { File(it.imagePath).delete() } }
        writeIndex(emptyList())
    }

    private fun readIndex(): List<HistoryEntry> {
        if (!indexFile.exists()) return emptyList()
        // An index that doesn't parse reads as empty; a malformed entry is skipped on its own.
        return runCatching {
            val arr = JSONArray(indexFile.readText())
            buildList {
                for (i in 0 until arr.length()) {
                    // Missing optional fields read as empty strings or 0; category names not in
                    // the enum become UNKNOWN.
                    val o = arr.optJSONObject(i) ?: continue
                    val path = o.optString("imagePath")
                    // Entries without an id or whose image file is gone are skipped, so the next
                    // write drops them from the index for good.
                    if (!o.has("id") || !File(path).exists()) continue
                    add(
                        HistoryEntry(
                            id = o.getString("id"),
                            sourceResultId = o.optString("sourceResultId"),
                            imagePath = path,
                            avatarId = o.optString("avatarId"),
                            avatarName = o.optString("avatarName"),
                            category = runCatching { GarmentCategory.valueOf(o.getString("category")) }
                                .getOrDefault(GarmentCategory.UNKNOWN),
                            createdAt = o.optLong("createdAt"),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /** Writes a temporary file and renames it over the index, so an interrupted write can't truncate it. */
    private fun writeIndex(entries: List<HistoryEntry>): Boolean {
        val arr = JSONArray()
        entries.forEach { e ->
            arr.put(
                JSONObject()
                    .put("id", e.id)
                    .put("sourceResultId", e.sourceResultId)
                    .put("imagePath", e.imagePath)
                    .put("avatarId", e.avatarId)
                    .put("avatarName", e.avatarName)
                    .put("category", e.category.name)
                    .put("createdAt", e.createdAt),
            )
        }
        val tmp = File(dir, "index.json.tmp")
        return runCatching { tmp.writeText(arr.toString()); check(tmp.renameTo(indexFile)) }.isSuccess
    }
}
