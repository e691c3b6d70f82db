/*
 * Drives the garment screens through the Compose UI under Robolectric. A photo enters from the
 * camera intent or the gallery and its quality warnings show. The review screen then picks a
 * category and toggles background removal, and the cutout editor's edits are saved. Assertions
 * read back the TryOnSession from Koin and the files under the cache's garments folder, so each
 * test checks both the screen and the disk.
 */
package com.telrevel.app.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.viewModelScope
import com.telrevel.app.AppTest
import com.telrevel.app.domain.model.GarmentCategory
import com.telrevel.app.imaging.GarmentSegmenter
import com.telrevel.app.imaging.MlMatteSegmenter
import com.telrevel.app.imaging.QualityReport
import com.telrevel.app.imaging.SegmentationOutput
import com.telrevel.app.session.GarmentDraft
import com.telrevel.app.session.GarmentSource
import com.telrevel.app.session.TryOnSession
import com.telrevel.app.ui.garment.GarmentReviewViewModel
import com.telrevel.app.ui.garment.ReviewPhase
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J3 capture, J4 garment review and J5 the cutout editor, run from MainActivity. */
class GarmentFlowTest : AppTest() {

    @Test
    fun cameraAndGalleryPhotosReachTheReviewWithTheirWarnings() {
        val scenario = launch()
        tap("New look")
        tap("Take photo")
        val shadow = shadowOf(activity(scenario))
        // The capture request is only recorded, so the test takes it and answers it itself.
        val request = shadow.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The camera must be handed a URI from the app's FileProvider so it can write the photo.
        val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.telrevel.app.fileprovider", output.authority)
        // The camera app writes where the FileProvider's garments path points.
        garmentPhoto().copyTo(File(File(app.cacheDir, "garments"), output.lastPathSegment!!), overwrite = true)
        // The result is sent only after the photo file is in place, as a camera that has finished
        // writing would do.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null)
        waitFor("Retake")
        val garments = File(app.cacheDir, "garments")
        // After capture no camera_ file is left and exactly one garment_ draft remains; single
        // fails on zero or several.
        assertTrue("the camera's raw file is dropped", garments.listFiles()!!.none { it.name.startsWith("camera_") })
        val draft = garments.listFiles()!!.single { it.name.startsWith("garment_") }

        tap("Retake")
        waitFor("Take photo")
        // Retake must delete the draft file, not only leave the screen.
        assertFalse(draft.exists())

        // A dark, flat photo fails the blur and the light checks.
        pickFromGallery(scenario, garmentPhoto("dark.jpg", color = Color.rgb(20, 20, 20)).also { dark ->
            val bmp = BitmapFactory.decodeFile(dark.path).copy(android.graphics.Bitmap.Config.ARGB_8888, true)
            // Every pixel is overwritten with one near-black value, so nothing garmentPhoto drew
            // remains and the image has no variation.
            bmp.eraseColor(Color.rgb(25, 25, 25))
            // The flat pixels are written back over the same file before it is picked.
            dark.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, it) }
        })
        waitFor("Photo looks blurry", substring = true)
        compose.onNodeWithText("Lighting looks dark", substring = true).assertExists()
        tap("Use this photo")
        waitFor("Review garment")
        // The draft records the gallery as its source because the photo came from the picker.
        assertEquals(GarmentSource.GALLERY, koin<TryOnSession>().currentGarment()!!.source)
    }

    @Test
    fun anUnreadablePhotoShowsAnErrorUntilDismissed() {
        val scenario = launch()
        tap("New look")
        // The file has a .jpg name but text contents, so decoding it fails.
        pickFromGallery(scenario, File(app.cacheDir, "notes.jpg").apply { writeText("not an image") })
        waitFor("Couldn't read that photo", substring = true)
        tap("Dismiss")
        compose.onNodeWithText("Couldn't read that photo", substring = true).assertDoesNotExist()
        // With no readable photo, the confirm button stays disabled after the error is dismissed.
        compose.onNodeWithText("Use this photo").assertIsNotEnabled()
    }

    @Test
    fun reviewCutsOutSuggestsACategoryRerunsWithoutRemovalAndAddsTheLayer() {
        // Confirms that the Koin graph supplies the MlMatteSegmenter binding for this run.
        assertTrue(koin<GarmentSegmenter>() is MlMatteSegmenter)
        val scenario = launch()
        // A tall, narrow garment reads as a dress.
        reachReview(scenario, garmentPhoto("dress.jpg").also { file ->
            val bmp = android.graphics.Bitmap.createBitmap(300, 400, android.graphics.Bitmap.Config.ARGB_8888)
            bmp.eraseColor(Color.rgb(235, 235, 230))
            // The canvas is 300x400 and light, with an 80x340 dark-red rectangle centred across
            // it, so the shape is over four times taller than wide.
            android.graphics.Canvas(bmp).drawRect(110f, 30f, 190f, 370f, android.graphics.Paint().apply { color = Color.rgb(150, 20, 40) })
            file.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        })
        // The category is already selected from the photo before the user chooses one.
        compose.onNodeWithText("Dress").assertIsSelected()

        // onNode needs exactly one toggleable node. Clicking it turns background removal off and
        // reruns the cutout, and Continue waits for that run.
        compose.onNode(isToggleable()).performClick()
        waitEnabled("Continue")
        compose.onNode(isToggleable()).assertIsOff()
        tap("Continue")
        waitFor("Choose a model")
        val layer = koin<TryOnSession>().currentLayers().single()
        assertEquals(GarmentCategory.DRESS, layer.category)
        // Without removal the whole photo comes through, opaque.
        assertEquals(300, layer.processed.width)
        assertEquals(1f, layer.processed.coverage)
    }

    @Test
    fun anEarlierSwitchRunFinishingLastDoesNotReplaceTheLatestCutout() {
        val session = koin<TryOnSession>()
        // The draft goes straight into the session, skipping the capture screens.
        session.setGarment(GarmentDraft(garmentPhoto().path, 300, 400, GarmentSource.GALLERY, QualityReport(100.0, 128.0, false, false, false)))
        // The first run, with removal, finishes only after the second, without it, is shown.
        val release = CountDownLatch(1)
        val real = koin<GarmentSegmenter>()
        // Wraps the real segmenter so runs with removal block on the latch while runs without it
        // pass straight through.
        val segmenter = object : GarmentSegmenter {
            override fun segment(source: Bitmap, removeBackground: Boolean): SegmentationOutput {
                if (removeBackground) release.await()
                return real.segment(source, removeBackground)
            }
        }
        val viewModel = GarmentReviewViewModel(app, session, segmenter)
        // Switching removal off starts a second run, which finishes while the first is still
        // blocked.
        viewModel.setRemoveBackground(false)
        until { viewModel.state.value.phase == ReviewPhase.READY }
        // Releasing the latch lets the stale first run finish last.
        release.countDown()
        // Waits until viewModelScope has no child jobs, so the stale run has completed before the
        // state is read.
        until { viewModel.viewModelScope.coroutineContext.job.children.none() }
        assertFalse(viewModel.state.value.removeBackground)
        // A coverage of 1 is the opaque no-removal result. A stale removal result applied last
        // would change this value and removeBackground.
        assertEquals(1f, viewModel.state.value.coverage)
    }

    @Test
    fun editorErasesRestoresUndoesResetsAndSavesANewCutout() {
        val scenario = launch()
        reachReview(scenario)
        tap("Edit cutout")
        waitEnabled("Save")
        // Searches the unmerged tree, so the description is matched on the canvas node itself
        // rather than on a merged parent.
        until { compose.onAllNodesWithContentDescription("Editable garment cutout", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        val canvas = compose.onNodeWithContentDescription("Editable garment cutout", useUnmergedTree = true)
        canvas.performTouchInput { click(center) }
        tap("Erase")
        val sliders = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)
        // Sliders are picked by their index in semantics order: index 0 here, index 1 further
        // down.
        compose.onAllNodes(sliders)[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0.2f) }
        // The erase stroke runs across the upper middle of the canvas, from 30% to 70% of its
        // width.
        canvas.performTouchInput { swipe(Offset(width * 0.3f, height * 0.3f), Offset(width * 0.7f, height * 0.5f), 300) }
        tap("Restore")
        canvas.performTouchInput { swipe(Offset(width * 0.3f, height * 0.6f), Offset(width * 0.7f, height * 0.6f), 300) }
        // Undo drops the restore stroke, so the erase stays.
        tap("Undo")
        compose.onAllNodes(sliders)[1].performSemanticsAction(SemanticsActions.SetProgress) { it(0.7f) }
        tap("Reset")
        // Undo after Reset brings back the erased state, so Save writes an edited cutout.
        tap("Undo")
        tap("Save")
        waitFor("Garment type")
        tap("Continue")
        waitFor("Choose a model")

        val edited = File(koin<TryOnSession>().currentLayers().single().processed.cutoutPath)
        assertTrue(edited.name.startsWith("cutout_edit_"))
        // Edited files start with cutout_edit_, which also matches cutout_, so the edited file is
        // excluded by identity.
        val original = File(app.cacheDir, "garments").listFiles()!!.single { it.name.startsWith("cutout_") && it != edited }
        fun opaque(file: File) = BitmapFactory.decodeFile(file.path).let { b ->
            IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }.count { it ushr 24 >= 128 }
        }
        // The edit must have cleared more than 10% of the original's opaque pixels.
        assertTrue(opaque(edited) < opaque(original) * 0.9)
    }
}
