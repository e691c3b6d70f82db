/*
 * Checks the pure numeric rules behind try-on on hand-sized inputs. These cover placing a garment
 * inside its anchor and then applying the user's scale and offset, ordering garment layers,
 * sampling a body profile, and finding landmarks and the waist gather. They also cover building
 * shape data and a warped mesh from a profile, mapping light to brightness multipliers, and
 * checking fabric profiles. Positions are fractions of the canvas, and rects are in pixels.
 */
package com.telrevel.app.tryon

import com.telrevel.app.domain.model.FabricType
import com.telrevel.app.domain.model.GarmentCategory
import com.telrevel.app.domain.model.GarmentLayer
import com.telrevel.app.domain.model.ProcessedGarmentImage
import com.telrevel.app.ui.tryon.BodyLandmarks
import com.telrevel.app.ui.tryon.BodyProfile
import com.telrevel.app.ui.tryon.FabricProfile
import com.telrevel.app.ui.tryon.GarmentStack
import com.telrevel.app.ui.tryon.GarmentWarp
import com.telrevel.app.ui.tryon.GeometrySynth
import com.telrevel.app.ui.tryon.LuminanceField
import com.telrevel.app.ui.tryon.PlacementRect
import com.telrevel.app.ui.tryon.Relight
import com.telrevel.app.ui.tryon.TryOnGeometry
import com.telrevel.app.ui.tryon.profile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules that the try-on render rests on. */
class TryOnRulesTest {

    /**
     * A profile from y 0.1 to 0.9 with every row centred at 0.5, so its rows fall at 0.1 + 0.8 × i
     * / (n − 1).
     */
    private fun profile(vararg halfWidths: Float) =
        BodyProfile(0.1f, 0.9f, FloatArray(halfWidths.size) { 0.5f }, floatArrayOf(*halfWidths))

    @Test
    fun placementContainsTheGarmentInItsAnchorThenAppliesTheUser() {
        val fit = TryOnGeometry.placeGarment(500, 250, 0.125f, 0.25f, 0.375f, 0.5f, 1000, 1000)
        // The anchor is the box 125..375 by 250..500. The 2:1 garment fits its 250 px width,
        // giving a height of 125 centred vertically at 375.
        assertEquals(PlacementRect(125f, 312.5f, 375f, 437.5f), fit)
        // A scale of 2 doubles the size to 500x250 about the same centre, and 0.125 moves it 125
        // px (0.125 × 1000) to the right.
        assertEquals(PlacementRect(125f, 250f, 625f, 500f), TryOnGeometry.placeGarment(500, 250, 0.125f, 0.25f, 0.375f, 0.5f, 1000, 1000, 2f, 0.125f))
        // User scale is clamped to 3x.
        assertEquals(750f, TryOnGeometry.placeGarment(500, 250, 0.125f, 0.25f, 0.375f, 0.5f, 1000, 1000, 10f).width)
    }

    @Test
    fun stackDrawsLowerBodyFirstAndOuterwearLastKeepingTies() {
        fun layer(id: String, c: GarmentCategory) = GarmentLayer(ProcessedGarmentImage(id = id, sourceId = id, cutoutPath = id, category = c, width = 1, height = 1, coverage = 1f))
        val layers = listOf(layer("coat", GarmentCategory.OUTERWEAR), layer("tee", GarmentCategory.UPPER_BODY), layer("jeans", GarmentCategory.LOWER_BODY), layer("dress", GarmentCategory.DRESS), layer("shoes", GarmentCategory.SHOES))
        // Layers come back lower body, dress, upper body, shoes, then outerwear, whatever order
        // they went in.
        assertEquals(listOf("jeans", "dress", "tee", "shoes", "coat"), GarmentStack.order(layers).map { it.id })
    }

    @Test
    fun profileInterpolatesHoldsItsEndsAndStopsAtGaps() {
        val p = BodyProfile(0f, 1f, floatArrayOf(0.4f, 0.5f, 0.6f), floatArrayOf(0.1f, 0.2f, 0f))
        // Halfway between the rows at y 0 and y 0.5: centre 0.45 and half-width 0.15.
        assertEquals(BodyProfile.Sample(0.45f, 0.15f), p.sampleAt(0.25f))
        // Next to the row with zero width, the result is 0 rather than the halfway value of 0.1.
        assertEquals(0f, p.sampleAt(0.75f).halfWidth)
        // Below the first row, the first row's values are held.
        assertEquals(BodyProfile.Sample(0.4f, 0.1f), p.sampleAt(-1f))
        assertTrue(p.isUsable)
        assertFalse(BodyProfile(0f, 0.1f, floatArrayOf(0f, 0f), floatArrayOf(1f, 1f)).isUsable)
        // A profile needs more than one row.
        assertThrows(IllegalArgumentException::class.java) { BodyProfile(0f, 1f, floatArrayOf(0f), floatArrayOf(0f)) }
    }

    @Test
    fun landmarksFindShouldersWaistAndHipsAndTheWaistGathers() {
        // The rows are at 0.1 + 0.8 × i / 9. The shoulders are found at row 1, the narrowest point
        // between, row 4 (0.12), is the waist, and the widest below it, row 6 (0.22), is the hip.
        val body = profile(0.05f, 0.2f, 0.21f, 0.18f, 0.12f, 0.15f, 0.22f, 0.2f, 0.1f, 0.08f)
        val l = BodyLandmarks.detect(body)
        assertEquals(0.1f + 0.8f / 9 * 1, l.shoulderY, 1e-5f)
        assertEquals(0.1f + 0.8f / 9 * 4, l.waistY, 1e-5f)
        assertEquals(0.1f + 0.8f / 9 * 6, l.hipY, 1e-5f)
        // At the waist the width is gathered to 0.94.
        assertEquals(0.94f, BodyLandmarks.waistGather(l.waistY, l, true, 1f), 1e-6f)
        // 0.05 below the waist the value is 0.97, halfway back to 1. By 0.15 below there is no
        // gather, and a garment that does not gather gets 1 everywhere.
        assertEquals(0.97f, BodyLandmarks.waistGather(l.waistY + 0.05f, l, true, 1f), 1e-5f)
        assertEquals(1f, BodyLandmarks.waistGather(l.waistY + 0.15f, l, true, 1f))
        assertEquals(1f, BodyLandmarks.waistGather(l.waistY, l, false, 1f))
        assertTrue(BodyLandmarks.gathersAtWaist(GarmentCategory.DRESS) && !BodyLandmarks.gathersAtWaist(GarmentCategory.LOWER_BODY))
        // Three fold lines split 0..100 into four equal parts, at 25, 50 and 75.
        assertEquals(listOf(25f, 50f, 75f), BodyLandmarks.foldColumns(0f, 100f, 3).toList())
        // A 1-pixel span is too narrow for any folds.
        assertEquals(0, BodyLandmarks.foldColumns(0f, 1f, 3).size)
    }

    @Test
    fun geometryRoundsBodyRowsShadesPinchesAndLeavesEmptyRowsFlat() {
        val g = GeometrySynth.fromProfile(profile(0.1f, 0.088f, 0.12f, 0f))
        // Rows with a body get roundness 0.82, and the empty row gets 0.
        assertEquals(listOf(0.82f, 0.82f, 0.82f, 0f), g.roundness.toList())
        // Row 1 (0.088) is 0.8 of its neighbours' mean (0.1 + 0.12) / 2 = 0.11, a pinch of 0.2.
        // Its shading is therefore 1 − 0.2 × 0.18.
        assertEquals(1f - 0.2f * 0.18f, g.ao[1], 1e-5f)
        assertEquals(1f, g.ao[3])
        assertEquals(0.7f, g.depthRatio)
        assertTrue(g.isUsable())
        // y 0.85 lies between the row at 0.633 and the empty row at 0.9, so the width is 0, as in
        // the profile.
        assertEquals(0f, g.crossSectionAt(0.85f).halfWidth)
    }

    @Test
    fun warpFollowsTheBodyAndShadesOnlyWhenAsked() {
        val g = GeometrySynth.fromProfile(profile(0.2f, 0.2f, 0.2f))
        val rect = PlacementRect(200f, 200f, 600f, 800f)
        val flat = GarmentWarp.buildFromGeometry(rect, g, 1000, 1000, drapeStrength = 1f, ease = 1f, edgeShadeFraction = 0f)
        // With no edge shading every vertex gets the neutral colour.
        assertTrue(flat.colors.all { it == Relight.shadeColor(1f) })
        // Full drape centres each row on the body (x 0.5) at the body's half-width (200 px).
        assertEquals(300f, flat.verts[0], 1e-3f)
        // Vertex MESH_COLS (two floats per vertex) is the first row's right end, at 500 + 200 =
        // 700.
        assertEquals(700f, flat.verts[2 * GarmentWarp.MESH_COLS], 1e-3f)
        val shaded = GarmentWarp.buildFromGeometry(rect, g, 1000, 1000, edgeShadeFraction = 0.4f)
        // Edge shading makes the row's edge darker than its middle, compared on the low colour
        // byte.
        assertTrue(shaded.colors[0] and 0xFF < shaded.colors[GarmentWarp.MESH_COLS / 2] and 0xFF)
        assertEquals(-1f, GarmentWarp.foreshorten(0f, 1f), 1e-6f)
        assertEquals(-0.7071f, GarmentWarp.foreshorten(0.25f, 1f), 1e-4f)
        val mesh = GarmentWarp.buildMesh(rect, 1, 1, floatArrayOf(0f, 0f), floatArrayOf(0f, 0f))
        // With one cell and no offsets, the mesh is the rect's four corners in row order.
        assertEquals(listOf(200f, 200f, 600f, 200f, 200f, 800f, 600f, 800f), mesh.toList())
    }

    @Test
    fun lightFieldAndRelightMapToMultipliers() {
        val field = LuminanceField.fromRaw(floatArrayOf(4f, 2f, LuminanceField.NO_BODY, 0f), 2, 2, 0.5f)
        // With strength 0.5 and a largest value of 4, the numbers fit 1 − 0.5 × (1 − v/4): 2 gives
        // 0.75 and 0 gives 0.5. NO_BODY gives 1.
        assertEquals(listOf(1f, 0.75f, 1f, 0.5f), field.multipliers.toList())
        // Halfway along the top row, between 1 and 0.75.
        assertEquals(0.875f, field.sample(0.5f, 0f), 1e-6f)
        // Multiplier 0.5 at strength 1 packs as an opaque grey of 0x80.
        assertEquals(0xFF808080.toInt(), LuminanceField.fromRaw(floatArrayOf(2f, 1f), 2, 1, 1f).toGrayArgb()[1])
        assertEquals(0.8f, Relight.curvature(0.5f, 0.4f), 1e-6f)
        // The ao value scales the brightness, giving 0.6 here.
        assertEquals(0.6f, Relight.brightness(0f, 0f, 1f, 0f, ao = 0.6f), 1e-6f)
        assertTrue(Relight.brightness(-1f, 0f, 0f, 1f) < Relight.brightness(0f, 0f, 1f, 1f))
        assertEquals(0xFF808080.toInt(), Relight.shadeColor(0.5f))
    }

    @Test
    fun everyFabricHasAValidProfileAndBadValuesAreRefused() {
        // Building the profile of every selectable fabric must not throw.
        FabricType.selectable.forEach { it.profile() }
        assertEquals(0.85f, FabricType.FLOWY.profile().drapeStrength)
        // Values outside the accepted range are refused when the profile is built.
        assertThrows(IllegalArgumentException::class.java) { FabricProfile(1.5f, 1f, 0f, 0f, 1f) }
        assertThrows(IllegalArgumentException::class.java) { FabricProfile(0.5f, 0f, 0f, 0f, 1f) }
    }
}
