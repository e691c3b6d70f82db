/*
 * Drives onboarding, home, history and settings through MainActivity. Each screen is checked
 * against what HistoryRepository, AppPreferences and the cache folder hold afterwards. Looks are
 * saved before launch, so the screens start from known data, and order is checked by on-screen
 * positions.
 */
package com.telrevel.app.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.telrevel.app.AppTest
import com.telrevel.app.MainActivity
import com.telrevel.app.data.history.HistoryRepository
import com.telrevel.app.data.prefs.AppPreferences
import com.telrevel.app.domain.model.GarmentCategory
import com.telrevel.app.domain.model.ProcessedGarmentImage
import com.telrevel.app.session.TryOnSession
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** J1 onboarding, J2 home, J9 history and J10 settings, run from MainActivity. */
class LibraryFlowTest : AppTest() {

    @Test
    fun onboardingIsShownOnceThenTheAppStartsAtHome() {
        // use closes this scenario, so the second launch starts a fresh activity that reads the
        // stored flag.
        launch(onboarded = false).use {
            tap("Get started")
            waitFor("New look")
            // Polls the stored onboarding flag, since the write can land after home is already
            // shown.
            until(5_000) { runBlocking { AppPreferences(app).onboardingCompleted.first() } }
        }
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("New look")
        compose.onNodeWithText("Welcome to TelreVel").assertDoesNotExist()
    }

    @Test
    fun homeShowsTheSixNewestLooksAndLeadsToCaptureHistoryAndSettings() {
        (1..7).forEach { saveLook("Look $it") }
        val session = koin<TryOnSession>()
        // A layer left in the session must be cleared when a new look starts.
        session.addLayer(ProcessedGarmentImage(sourceId = "s", cutoutPath = "x.png", category = GarmentCategory.DRESS, width = 1, height = 1, coverage = 1f))
        launch()
        waitFor("Look 7")
        (2..7).forEach { compose.onNodeWithText("Look $it").assertExists() }
        compose.onNodeWithText("Look 1").assertDoesNotExist()
        val x7 = compose.onNodeWithText("Look 7").fetchSemanticsNode().positionInRoot.x
        val x6 = compose.onNodeWithText("Look 6").fetchSemanticsNode().positionInRoot.x
        // In the row, newest first means a smaller x position.
        assertTrue("newest first", x7 < x6)

        tap("New look")
        waitFor("Take photo")
        assertTrue(session.currentLayers().isEmpty())
        compose.onNodeWithContentDescription("Back").performClick()
        tap("History")
        waitFor("Look 7 · Top")
        compose.onNodeWithContentDescription("Back").performClick()
        tap("Settings")
        // The settings count covers all seven looks, not only the six shown on home.
        waitFor("Saved looks: 7")
    }

    @Test
    fun historyListsNewestFirstAndDeletesOne() {
        val older = saveLook("Ava")
        val newer = saveLook("Ben")
        launch()
        tap("History")
        waitFor("Ben · Top")
        val yBen = compose.onNodeWithText("Ben · Top").fetchSemanticsNode().positionInRoot.y
        val yAva = compose.onNodeWithText("Ava · Top").fetchSemanticsNode().positionInRoot.y
        assertTrue(yBen < yAva)

        // The first Delete button belongs to the top row, which holds the newest look, Ben.
        compose.onAllNodesWithText("Delete")[0].performClick()
        until(5_000) { compose.onAllNodesWithText("Ben · Top").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Ava · Top").assertExists()
        // Deleting a look removes its image file as well as its repository row.
        assertFalse(File(newer.imagePath).exists())
        assertEquals(listOf(older.id), koin<HistoryRepository>().all().map { it.id })
    }

    @Test
    fun settingsDeletesAllDataAndSaysSoOnce() {
        saveLook("Ava")
        saveLook("Ben")
        val garments = File(app.cacheDir, "garments").apply { mkdirs() }
        File(garments, "cutout.png").writeText("x")
        launch()
        tap("Settings")
        waitFor("Saved looks: 2")
        tap("Delete all data")
        waitFor("Saved looks: 0")
        // waitForIdle lets any later toast appear, so a count of one shows the message is given
        // once.
        compose.waitForIdle()
        assertEquals("All saved looks and photos deleted", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
        // The whole garments folder is removed, not only the files inside it.
        assertFalse(garments.exists())
        assertEquals(0, koin<HistoryRepository>().count())
    }
}
