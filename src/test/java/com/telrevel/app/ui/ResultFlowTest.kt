/*
 * Takes a look from try-on to the result screen, then saves it to the gallery, shares it, retries
 * and finishes. FakeMediaStore is registered under the MediaStore authority, so gallery writes
 * land in files the test can read back. The failure case sets failInserts before launch so the
 * save reports an error.
 */
package com.telrevel.app.ui

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.telrevel.app.AppTest
import com.telrevel.app.data.history.HistoryRepository
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J8: the result of a look saved on try-on, run from MainActivity. */
class ResultFlowTest : AppTest() {

    @Test
    fun resultIsKeptOnceSavedToTheGallerySharedRetriedAndDone() {
        val media = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        val history = koin<HistoryRepository>()
        val scenario = launch()
        reachTryOn(scenario)
        tap("Use this look")
        waitFor("Save to gallery")
        compose.onNodeWithContentDescription("Your rendered try-on").assertExists()
        // Recreating the activity must keep the result shown without adding a history entry; the
        // single below fails otherwise.
        scenario.recreate()
        waitFor("Save to gallery")
        val entry = history.all().single()

        tap("Save to gallery")
        until { ShadowToast.getTextOfLatestToast() == "Saved to your gallery" }
        // The gallery copy must match the history image byte for byte.
        assertArrayEquals(File(entry.imagePath).readBytes(), media.files.values.single().readBytes())
        // The one update sets IS_PENDING back to 0, marking the gallery item as finished.
        assertEquals(0, media.updates.single().getAsInteger(MediaStore.Images.Media.IS_PENDING))

        tap("Share")
        val shadow = shadowOf(activity(scenario))
        // Skips any other started activities until the chooser appears.
        val chooser = generateSequence { shadow.nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.telrevel.app.fileprovider", stream.authority)
        assertEquals("history", stream.pathSegments.first())
        // The receiving app needs read permission on the FileProvider URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        tap("Retry")
        waitEnabled("Use this look")
        tap("Use this look")
        waitFor("Save to gallery")
        // Retrying and using the look again adds a second history entry instead of replacing the
        // first.
        assertEquals(2, history.count())
        tap("Done")
        waitFor("Ava")
        compose.onNodeWithText("New look").assertExists()
    }

    @Test
    fun aFailedGallerySaveSaysSo() {
        // Every insert returns null, which the app must report as a failed save.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY).failInserts = true
        val scenario = launch()
        reachTryOn(scenario)
        tap("Use this look")
        tap("Save to gallery")
        until { ShadowToast.getTextOfLatestToast() == "Couldn't save the image" }
    }
}
