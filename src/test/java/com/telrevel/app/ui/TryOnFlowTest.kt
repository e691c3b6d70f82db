/*
 * Walks the model picker and the try-on screen through MainActivity. After each step it checks the
 * TryOnSession: the chosen avatar, each layer's adjustment, fabric and category, and the saved
 * result. A second garment is added through the gallery to check layering, per-layer edits and
 * removal.
 */
package com.telrevel.app.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import com.telrevel.app.AppTest
import com.telrevel.app.domain.model.FabricType
import com.telrevel.app.domain.model.GarmentCategory
import com.telrevel.app.domain.model.TryOnAdjustment
import com.telrevel.app.session.TryOnSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

/** J6 the avatar picker and J7 the try-on, run from MainActivity. */
class TryOnFlowTest : AppTest() {
    /**
     * Fetched from Koin on every read rather than held.
     */
    private val session get() = koin<TryOnSession>()

    @Test
    fun pickerOffersTheSixModelsAndContinueSetsTheChosenOne() {
        val scenario = launch()
        reachReview(scenario)
        waitEnabled("Continue")
        tap("Continue")
        waitFor("Choose a model")
        listOf("Ava", "Ben", "Cara").forEach { compose.onNodeWithText(it).assertExists() }
        // Scrolling to index 5, the sixth model, brings the last three names into the tree.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(5)
        listOf("Deo", "Mara", "Rio").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Curvy • Light").assertExists()
        tap("Rio")
        tap("Continue")
        waitFor("Use this look")
        // The stored id is the lowercase form of the name shown.
        assertEquals("rio", session.currentAvatar()!!.id)
    }

    @Test
    fun tryOnAdjustsLayersAddsAGarmentAndSavesTheLook() {
        val scenario = launch()
        reachTryOn(scenario)
        assertEquals("the first model is preselected", "ava", session.currentAvatar()!!.id)
        compose.onNodeWithContentDescription("Garment previewed on the model").assertExists()
        compose.onNodeWithContentDescription("Remove garment").assertIsNotEnabled()
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Slider 0 sets scale to 1.3 and slider 1 sets rotation to 20 degrees, as the assertion
        // below confirms.
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(1.3f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        compose.onNodeWithContentDescription("Nudge right").performClick()
        compose.onNodeWithContentDescription("Nudge up").performClick()
        compose.waitForIdle()
        val first = session.currentLayers().single()
        // Each nudge moves the offset by 0.03. Right adds to x, up subtracts from y, giving 0.03
        // and -0.03.
        assertEquals(TryOnAdjustment(scale = 1.3f, offsetX = 0.03f, offsetY = -0.03f, rotationDeg = 20f), first.adjustment)
        compose.onNodeWithContentDescription("Reset size").performClick()
        tap("Flowy")
        // Reset size returns every field to its default, not only scale.
        assertEquals(TryOnAdjustment(), session.currentLayers().single().adjustment)
        assertEquals(FabricType.FLOWY, session.currentLayers().single().processed.fabricType)

        // Add a second garment: capture and review lead straight back to a new try-on.
        compose.onNodeWithContentDescription("Add another garment").performClick()
        pickFromGallery(scenario, garmentPhoto("skirt.jpg"))
        tap("Use this photo")
        waitEnabled("Continue")
        tap("Bottoms")
        tap("Continue")
        waitEnabled("Use this look")
        // With a model already chosen, the picker is skipped.
        compose.onNodeWithText("Choose a model").assertDoesNotExist()
        // The new garment is added after the first, and the Bottoms choice makes it LOWER_BODY.
        assertEquals(listOf(GarmentCategory.UPPER_BODY, GarmentCategory.LOWER_BODY), session.currentLayers().map { it.category })

        // Selects the top layer, so the next controls act on it alone.
        tap("Top")
        compose.onNodeWithContentDescription("Nudge left").performClick()
        compose.waitForIdle()
        // One left nudge gives -0.03 for the top, while the untouched bottom stays at 0.
        assertEquals(listOf(-0.03f, 0f), session.currentLayers().map { it.adjustment.offsetX })
        compose.onNodeWithContentDescription("Remove garment").assertIsEnabled().performClick()
        compose.waitForIdle()
        assertEquals(listOf(GarmentCategory.LOWER_BODY), session.currentLayers().map { it.category })
        // Removal is disabled once only one layer remains.
        compose.onNodeWithContentDescription("Remove garment").assertIsNotEnabled()

        // A preview rendered while the look saves leaves it saving, so no second save can start.
        compose.onNodeWithContentDescription("Nudge right").performClick()
        compose.onNodeWithText("Use this look").performClick()
        // The button must leave the screen once saving starts, even though the nudge's preview is
        // still rendering.
        until { compose.onNodeWithText("Use this look").assertDoesNotExist(); session.currentResult() != null }
        waitFor("Your look")
        assertNotNull(session.currentResult())
    }
}
