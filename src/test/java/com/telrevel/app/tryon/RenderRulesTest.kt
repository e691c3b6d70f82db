/*
 * Renders real bitmaps to check the drawing side of try-on. It checks that BodyProfileExtractor
 * measures a figure's torso and legs rather than a detached arm. It also checks that landmarks
 * found on a rendered avatar stay above the legs, and that placeholder avatars take their skin
 * colour and body width from the avatar data. Finally, it checks that TryOnComposer draws the
 * garment over the chest, leaves the background alone, and changes the result by fabric type.
 */
package com.telrevel.app.tryon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.telrevel.app.AppTest
import com.telrevel.app.domain.model.FabricType
import com.telrevel.app.domain.model.GarmentCategory
import com.telrevel.app.domain.model.GarmentLayer
import com.telrevel.app.domain.model.ProcessedGarmentImage
import com.telrevel.app.imaging.BitmapUtils
import com.telrevel.app.imaging.BodyProfileExtractor
import com.telrevel.app.ui.avatar.AvatarRenderer
import com.telrevel.app.ui.avatar.AvatarRepository
import com.telrevel.app.ui.avatar.AvatarStyle
import com.telrevel.app.ui.tryon.BodyLandmarks
import com.telrevel.app.ui.tryon.TryOnComposer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The silhouette, the avatar fallback and the composite, on real pixels. */
class RenderRulesTest : AppTest() {
    /**
     * Avatars are looked up by id, and byId returns null for an unknown one.
     */
    private val avatars = AvatarRepository()

    @Test
    fun extractorMeasuresTheTorsoNotTheArms() {
        // The figure is 100x100 with a torso at x 40..60 and y 20..70, a separate strip at x
        // 70..76, and two legs 8 px wide below y 70.
        val figure = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply { color = Color.WHITE }
        Canvas(figure).apply {
            drawRect(40f, 20f, 60f, 70f, paint)
            drawRect(70f, 30f, 76f, 60f, paint)
            drawRect(40f, 70f, 48f, 80f, paint)
            drawRect(52f, 70f, 60f, 80f, paint)
        }
        val p = BodyProfileExtractor.extract(figure)!!
        // The figure spans y 20..80 of 100, so the top and bottom are 0.2 and 0.8.
        assertEquals(0.2f, p.topY)
        assertEquals(0.8f, p.bottomY)
        assertEquals(0.5f, p.sampleAt(0.5f).center, 1e-6f)
        // At mid height the torso is 20 px wide, a half-width of 0.1. The strip at x 70 is not
        // counted.
        assertEquals(0.1f, p.sampleAt(0.5f).halfWidth, 1e-6f)
        // At y 75 the width is one leg's 8 px, a half-width of 0.04, not the 20 px span across
        // both legs.
        assertEquals(0.04f, p.sampleAt(0.75f).halfWidth, 1e-6f)
        // A fully transparent bitmap has no figure, so extraction returns null.
        assertNull(BodyProfileExtractor.extract(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)))

        val cara = BodyProfileExtractor.extract(AvatarRenderer.render(app, avatars.byId("cara")!!, 440))!!
        val l = BodyLandmarks.detect(cara)
        // The figure's legs part about three quarters of the way down; the hands on the hips must not
        // widen the torso so far that the waist and hips are found on the legs.
        assertTrue(l.shoulderY < l.waistY && l.waistY < l.hipY && l.hipY < 0.7f)
    }

    @Test
    fun placeholderAvatarIsTintedPerSkinToneAndWidenedPerBody() {
        val ava = avatars.byId("ava")!!
        val render = AvatarRenderer.render(app, ava, 440)
        // At a height of 440 the avatar comes out 200 px wide.
        assertEquals(200, render.width)
        // Only the RGB part is compared, so the test holds whatever alpha the body pixel has.
        assertEquals(AvatarStyle.skinColor(ava.skinTone) and 0xFFFFFF, render.getPixel(100, 120) and 0xFFFFFF)
        assertEquals(0, Color.alpha(render.getPixel(2, 2)))
        // The width is the count of mostly opaque pixels across row 200 of each avatar's render.
        fun width(id: String) = AvatarRenderer.render(app, avatars.byId(id)!!, 440).let { b -> (0 until b.width).count { Color.alpha(b.getPixel(it, 200)) > 128 } }
        assertTrue(width("mara") > width("ava"))
        assertTrue(width("ben") < width("ava"))
    }

    @Test
    fun composerDrapesTheGarmentOverTheFigureAndTheFabricShows() {
        // A solid red 120x160 cutout, so any red at the chest can only come from the garment.
        val red = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 20, 20)) }
        val cutout = BitmapUtils.savePngToCache(app, red, "cutout")
        val layer = GarmentLayer(ProcessedGarmentImage(sourceId = "s", cutoutPath = cutout.path, category = GarmentCategory.UPPER_BODY, width = 120, height = 160, coverage = 1f))
        val ava = avatars.byId("ava")!!
        val look = TryOnComposer.compose(app, ava, listOf(layer), 440)
        val chest = look.getPixel(100, 150)
        // The chest pixel must be strongly red: red above 120 and green below 60.
        assertTrue(Color.red(chest) > 120 && Color.green(chest) < 60)
        val bare = TryOnComposer.compose(app, ava, emptyList(), 440)
        // The corner is outside the figure, so the garment must not change it.
        assertEquals(bare.getPixel(2, 2), look.getPixel(2, 2))
        val leather = TryOnComposer.compose(app, ava, listOf(layer.copy(processed = layer.processed.copy(fabricType = FabricType.LEATHER))), 440)
        // Leather must change how the same garment looks at the same pixel.
        assertNotEquals(chest, leather.getPixel(100, 150))
    }
}
