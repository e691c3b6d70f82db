/*
 * Checks HistoryRepository against the files it keeps under filesDir/history. It covers
 * deduplication of repeated saves, dropping entries whose image copy is gone, and reading an index
 * that is damaged.
 */
package com.telrevel.app.data

import com.telrevel.app.AppTest
import com.telrevel.app.data.history.HistoryRepository
import com.telrevel.app.domain.model.GarmentCategory
import com.telrevel.app.domain.model.TryOnResult
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HistoryRepositoryTest : AppTest() {
    /**
     * A getter, so each use builds a new repository. Every assertion therefore sees only what was
     * written to disk.
     */
    private val repo get() = HistoryRepository(app)
    private fun result(path: String) = TryOnResult(jobId = "j", avatarId = "ava", category = GarmentCategory.DRESS, resultPath = path)

    @Test
    fun oneEntryPerResultUntilItsCopyIsGone() {
        val r = result(garmentPhoto().path)
        val first = repo.saveFromResult(r, "Ava")!!
        // Saving the same result again returns an equal entry and adds no second one.
        assertEquals(first, repo.saveFromResult(r, "Ava"))
        assertEquals(1, repo.count())
        File(first.imagePath).delete()
        // Once the stored copy is deleted, the same result saves as a new entry with a new id. The
        // old entry no longer appears in all().
        val again = repo.saveFromResult(r, "Ava")!!
        assertNotEquals(first.id, again.id)
        assertEquals(listOf(again.id), repo.all().map { it.id })
        assertEquals(GarmentCategory.DRESS, again.category)
        // A result whose image file does not exist is not saved, and the call returns null.
        assertNull(repo.saveFromResult(result(File(app.cacheDir, "missing.jpg").path), "Ava"))
    }

    @Test
    fun entriesWhoseFileIsGoneOrMalformedAreDroppedAndABrokenIndexReadsEmpty() {
        val a = repo.saveFromResult(result(garmentPhoto("a.jpg").path), "A")!!
        val b = repo.saveFromResult(result(garmentPhoto("b.jpg").path), "B")!!
        File(a.imagePath).delete()
        assertEquals(listOf(b.id), repo.all().map { it.id })
        repo.delete(b.id)
        val index = File(app.filesDir, "history/index.json")
        // Deleting the last entry leaves an empty JSON array, not a missing file.
        assertEquals("[]", index.readText())
        // One malformed entry is skipped; the others stay, and the next save keeps them.
        val kept = repo.saveFromResult(result(garmentPhoto("c.jpg").path), "C")!!
        // Puts a bare number and an object that has only an id in front of the real entries.
        index.writeText(index.readText().replace("[", "[42,{\"id\":\"x\"},"))
        val added = repo.saveFromResult(result(garmentPhoto("d.jpg").path), "D")!!
        assertEquals(setOf(added.id, kept.id), repo.all().map { it.id }.toSet())
        // An index that is not JSON at all reads as an empty history.
        index.writeText("{not json")
        assertTrue(repo.all().isEmpty())
    }
}
