/*
 * Checks the bitmap helpers on real files. It covers EXIF-aware loading with a size bound, saving
 * PNGs into the garments cache folder, sampled decoding, null results for non-images, and
 * conversion to grey.
 */
package com.telrevel.app.imaging

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import com.telrevel.app.AppTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BitmapUtilsTest : AppTest() {

    @Test
    fun loadsUprightAndBoundedAndCachesUnderGarments() {
        val photo = garmentPhoto() // 300 x 400
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        // The 300x400 photo tagged as rotated 90° becomes 400x300 upright. Bounding the longer
        // side to 200 then gives 200x150.
        val upright = BitmapUtils.loadNormalizedBitmap(app, photo, maxSide = 200)!!
        assertEquals(200 to 150, upright.width to upright.height)
        assertEquals(Bitmap.Config.ARGB_8888, upright.config)

        val png = BitmapUtils.savePngToCache(app, upright, "cutout")
        assertEquals(File(app.cacheDir, "garments"), png.parentFile)
        assertTrue(png.name.startsWith("cutout_") && png.name.endsWith(".png"))
        assertEquals(200, BitmapFactory.decodeFile(png.path).width)
        // Sampled decoding of the same file yields a height of 100.
        assertEquals(100, BitmapUtils.decodeSampledFromFile(photo.path, 100)!!.height)

        val text = File(app.cacheDir, "notes.txt").apply { writeText("not an image") }
        // A text file is not an image, so both loaders return null instead of throwing.
        assertNull(BitmapUtils.loadNormalizedBitmap(app, text))
        assertNull(BitmapUtils.decodeSampledFromFile(text.path, 100))
    }

    @Test
    fun grayImageIsRec601Luma() {
        val bmp = Bitmap.createBitmap(intArrayOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF0000FF.toInt(), -1), 2, 2, Bitmap.Config.ARGB_8888)
        // Pure red, green and blue give 0.299, 0.587 and 0.114 of 255. Green is 0.587 × 255 =
        // 149.7 yet is expected as 149, so the fraction is dropped and not rounded.
        assertEquals(listOf(76, 149, 29, 255), BitmapUtils.toGrayImage(bmp).pixels.toList())
    }
}
