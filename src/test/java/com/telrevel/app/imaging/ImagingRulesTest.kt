/*
 * Tests the pixel-level rules on small integer arrays with hand-checkable answers. These cover
 * background removal by flooding from the border, matte erosion, feathering and colour
 * decontamination, and the cutout editor's erase, restore, undo and sensitivity. They also cover
 * the blur, darkness and glare checks, and the helpers that bound, pad, count and categorise
 * cutouts. Colours are plain ARGB ints and masks are 0 to 255 alpha arrays, indexed y × width + x.
 */
package com.telrevel.app.imaging

import com.telrevel.app.domain.model.GarmentCategory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure imaging rules behind capture, review and the cutout editor. */
class ImagingRulesTest {
    /**
     * Light grey background; its RGB part is what estimateBorderColor should report.
     */
    private val bg = 0xFFC8C8C8.toInt()
    private val ink = 0xFF203040.toInt()

    /** [w]x[h] of [bg] with [ink] wherever [fg] says so. */
    private fun image(w: Int, h: Int, fg: (Int, Int) -> Boolean) = IntArray(w * h) { if (fg(it % w, it / w)) ink else bg }

    @Test
    fun backgroundRemovalFloodsFromTheBorderAndKeepsTheLargestPiece() {
        // A 4x4 block with a background-coloured hole that the border can't reach, plus a stray dot.
        val px = image(10, 10) { x, y -> (x in 2..5 && y in 2..5 && !(x == 3 && y == 3)) || (x == 8 && y == 8) }
        // The image is 10x10 with ink at x and y 2..5, except the hole at (3,3), plus a single dot
        // at (8,8).
        val mask = BackgroundRemover.removeBackground(px, 10, 10)
        // The hole matches the background but is not connected to the border, so the flood never
        // reaches it and it stays foreground.
        assertEquals(255, mask.alpha[3 * 10 + 3])
        // The dot is a separate piece, and only the largest piece is kept.
        assertEquals(0, mask.alpha[8 * 10 + 8])
        assertEquals(0, mask.alpha[0])
        // Bounds end one past the last foreground pixel: the block spans 2..5, so the end is 6.
        assertEquals(PixelBounds(2, 2, 6, 6), mask.bounds)
        // Coverage is 15 ink pixels plus the hole, 16 of 100. Without keeping the largest piece,
        // the dot makes it 17.
        assertEquals(0.16f, mask.coverage, 1e-6f)
        assertEquals(0.17f, BackgroundRemover.removeBackground(px, 10, 10, keepLargestComponent = false).coverage, 1e-6f)
        // Too small to have a border ring: all foreground.
        assertEquals(1f, BackgroundRemover.removeBackground(IntArray(4) { bg }, 2, 2).coverage)
        assertEquals(0xC8C8C8, BackgroundRemover.estimateBorderColor(px, 10, 10))
    }

    @Test
    fun matteRefineErodesFeathersAndDecontaminates() {
        val square = IntArray(25) { i -> if (i % 5 in 1..3 && i / 5 in 1..3) 255 else 0 }
        val eroded = MatteRefine.erode(square, 5, 5, 1)
        // Eroding the 3x3 square by radius 1 keeps only its centre, index 12 = (2,2).
        assertEquals(listOf(12), eroded.indices.filter { eroded[it] == 255 })
        // Each value becomes the integer mean over the window that fits in the row: (255+255+0)/3
        // = 170 in the middle and (255+0)/2 = 127 at the end.
        assertArrayEquals(intArrayOf(255, 170, 127), MatteRefine.feather(intArrayOf(255, 255, 0), 3, 1, 1))
        val white = 0xFFFFFF
        val mixed = MatteRefine.decontaminate(intArrayOf(0xC8C8C8, 0x123456), intArrayOf(128, 255), 2, 1, white)
        // Unmixing white from a half-covered pixel: (200 − (1 − 128/255) × 255) / (128/255) ≈ 145
        // in the blue channel.
        assertEquals(145, mixed[0] and 0xFF)
        // A fully opaque pixel keeps its colour.
        assertEquals(0x123456, mixed[1])
        val plain = MatteRefine.refine(intArrayOf(0x7F123456), intArrayOf(255), 1, 1, white, 0, 0, decontaminateEdges = false)
        // With decontamination off, the output colour keeps the RGB and drops the alpha byte.
        assertEquals(0x123456, plain.color[0])
    }

    @Test
    fun cutoutEditorErasesRestoresAndUndoes() {
        // Left half one colour, right half another, all opaque.
        val color = IntArray(100) { if (it % 10 < 5) 0x2050A0 else 0xE0E0E0 }
        val editor = CutoutEditor(10, 10, color, IntArray(100) { 255 })
        editor.beginStroke()
        // Flooding from (1,1) clears the whole same-coloured left half and leaves the right half
        // opaque.
        editor.floodErase(1, 1)
        val afterFlood = editor.currentAlpha()
        assertTrue((0 until 100).all { afterFlood[it] == if (it % 10 < 5) 0 else 255 })
        // A transparent seed erases nothing more.
        editor.floodErase(1, 1)
        assertArrayEquals(afterFlood, editor.currentAlpha())

        editor.beginStroke()
        editor.paint(2, 5, 1, restore = true)
        assertEquals(255, editor.currentAlpha()[5 * 10 + 2])
        // Undo reverts the whole restore stroke back to the state after the flood.
        assertTrue(editor.undo())
        assertArrayEquals(afterFlood, editor.currentAlpha())

        // Reset is recorded in history too, so it can be undone.
        editor.reset()
        assertTrue(editor.currentAlpha().all { it == 255 })
        assertTrue(editor.undo())
        assertArrayEquals(afterFlood, editor.currentAlpha())
        // This undoes the flood stroke. After it the history is empty, so the next undo returns
        // false.
        assertTrue(editor.undo())
        assertFalse(editor.undo())
        assertFalse(editor.canUndo)
    }

    @Test
    fun sensitivityShiftsPartialAlphaOnly() {
        val editor = CutoutEditor(3, 1, IntArray(3), intArrayOf(0, 128, 255))
        editor.sensitivity = 0.75f
        // Only partial alpha moves: at 0.75, 128 becomes 86; at 0.25, it becomes 171. Values 0 and
        // 255 stay as they are.
        assertArrayEquals(intArrayOf(0, 86, 255), editor.currentAlpha())
        editor.sensitivity = 0.25f
        assertArrayEquals(intArrayOf(0, 171, 255), editor.currentAlpha())
        editor.sensitivity = 7f
        // Sensitivity is clamped, so 7 reads back as 1.
        assertEquals(1f, editor.sensitivity)
        // An opaque pixel with colour 0 packs to 0xFF000000.
        assertEquals(0xFF shl 24 or 0, editor.toArgb()[2])
    }

    @Test
    fun qualityFlagsBlurDarknessAndGlareInOrder() {
        // A one-pixel checkerboard of 60 and 200 has strong edges and a mid level, so no flag is
        // raised.
        val sharp = GrayImage(IntArray(400) { if ((it % 20 + it / 20) % 2 == 0) 60 else 200 }, 20, 20)
        assertTrue(ImageQuality.analyze(sharp).isAcceptable)
        val dark = ImageQuality.analyze(GrayImage(IntArray(400) { 20 }, 20, 20))
        assertTrue(dark.isBlurry && dark.isTooDark && !dark.isTooBright)
        // A flat 20 is both blurry and dark, giving two warnings with the blur warning first.
        assertEquals(2, dark.warnings.size)
        assertTrue(dark.warnings[0].startsWith("Photo looks blurry"))
        val bright = ImageQuality.analyze(GrayImage(IntArray(400) { 240 }, 20, 20))
        assertTrue(bright.isTooBright && !bright.isTooDark)
        // A constant image has no second derivative, so the variance is exactly 0.
        assertEquals(0.0, ImageQuality.laplacianVariance(GrayImage(IntArray(4) { 9 }, 2, 2)), 0.0)
    }

    @Test
    fun cutoutsBoundPadCountAndGuess() {
        // In the 5x4 alpha, (2,1) is 200, (3,3) is 16 and (0,0) is 15.
        val alpha = IntArray(20).apply { this[1 * 5 + 2] = 200; this[3 * 5 + 3] = 16; this[0] = 15 }
        // The threshold is inclusive, so 16 counts and 15 does not. The bounds end one past (3,3).
        assertEquals(PixelBounds(2, 1, 4, 4), Cutouts.computeBounds(alpha, 5, 4, threshold = 16))
        assertTrue(Cutouts.computeBounds(IntArray(20), 5, 4).isEmpty)
        // At threshold 128 only the 200 counts, 1 of 20 = 0.05.
        assertEquals(0.05f, Cutouts.coverage(alpha, threshold = 128))
        // The padding is 4% of the 1000-pixel image, 40 px on each side. The left edge clamps 10 −
        // 40 to 0, and the bottom clamps 1040 to 1000.
        assertEquals(PixelBounds(0, 60, 840, 1000), Cutouts.padBounds(PixelBounds(10, 100, 800, 1000), 1000, 1000, 0.04f))
        // Aspect 760/400 = 1.9 is guessed as a dress and 700/400 = 1.75 as a top, so the cut lies
        // between them.
        assertEquals(GarmentCategory.DRESS, Cutouts.guessCategory(400, 760))
        assertEquals(GarmentCategory.UPPER_BODY, Cutouts.guessCategory(400, 700))
    }
}
