/*
 * Drives MlMatteSegmenter end to end on a model built byte by byte in the test. The model is
 * packed into a zip laid out as an APK and served through a Context whose AssetManager reads that
 * zip. The fallback segmenter throws, so a pass shows that the ONNX path ran. A bright rectangle
 * on a dark photo must come back as a cropped cutout with about the rectangle's share of coverage.
 */
package com.telrevel.app.imaging

import android.content.ContextWrapper
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.telrevel.app.AppTest
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The ONNX matting path on a tiny model with u2netp's contract (float [1,3,320,320] in, a 320x320
 * saliency map out): here the saliency is the mean of the normalised channels, so bright is salient.
 */
class MlMatteSegmenterTest : AppTest() {

    @Test
    fun runsTheModelAndCutsOutWhatItFindsSalient() {
        // The model is stored under assets/ in a zip, so adding the zip as an asset path makes
        // "u2netp.onnx" resolvable.
        val apk = File(app.cacheDir, "model.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("assets/u2netp.onnx"))
            zip.write(reduceMeanModel())
            zip.closeEntry()
        }
        val assets = AssetManager()
        assets.addAssetPath(apk.path)
        // Only getAssets is overridden; everything else goes to the app context.
        val context = object : ContextWrapper(app) {
            override fun getAssets(): AssetManager = assets
        }
        // Any fallback raises an error and fails the test.
        val fallback = object : GarmentSegmenter {
            override fun segment(source: Bitmap, removeBackground: Boolean) = error("fell back")
        }
        // The photo is a 100x200 light rectangle on a 200x300 dark background, so the bright part
        // is the salient one.
        val photo = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.rgb(30, 30, 30))
            Canvas(this).drawRect(50f, 50f, 150f, 250f, Paint().apply { color = Color.rgb(240, 240, 240) })
        }

        val out = MlMatteSegmenter(context, fallback).segment(photo, removeBackground = true)

        // The expected coverage is 100 × 200 / (200 × 300) ≈ 0.333. The tolerance allows for the
        // matte's soft edges after scaling to 320x320 and back.
        assertEquals(100 * 200 / (200f * 300f), out.coverage, 0.03f)
        val cut = out.cutout
        // The cutout is cropped to the found object, so it is smaller than the photo in both
        // directions.
        assertTrue(cut.width < 200 && cut.height < 300)
        assertEquals(255, Color.alpha(cut.getPixel(cut.width / 2, cut.height / 2)))
        assertEquals(0, Color.alpha(cut.getPixel(0, 0)))
    }

    // A hand-written ModelProto: one ReduceMean over the channel axis, opset 13.
    private fun reduceMeanModel(): ByteArray {
        // A tensor type: an element type plus a shape whose dims are each wrapped in their own
        // nested message.
        fun tensor(vararg dims: Long) = msg(int(1, 1), bytes(2, msg(*dims.map { bytes(1, int(1, it)) }.toTypedArray())))
        fun value(name: String, vararg dims: Long) = msg(str(1, name), bytes(2, bytes(1, tensor(*dims))))
        // The input and output names must match the graph's declared values. The two attributes
        // set the reduced axis and keepdims, so the output keeps a channel dimension of 1.
        val node = msg(
            str(1, "input"), str(2, "saliency"), str(4, "ReduceMean"),
            bytes(5, msg(str(1, "axes"), int(8, 1), int(20, 7))),
            bytes(5, msg(str(1, "keepdims"), int(3, 1), int(20, 2))),
        )
        // The graph declares the input as [1,3,320,320] and the output as [1,1,320,320], matching
        // what the segmenter feeds and reads.
        val graph = msg(bytes(1, node), str(2, "tiny"), bytes(11, value("input", 1, 3, 320, 320)), bytes(12, value("saliency", 1, 1, 320, 320)))
        return msg(int(1, 7), bytes(7, graph), bytes(8, msg(str(1, ""), int(2, 13))))
    }

    /**
     * Protobuf varint: seven bits per byte, low bits first, with 0x80 set on every byte but the
     * last. For example, 300 is written as 0xAC 0x02.
     */
    private fun varint(out: ByteArrayOutputStream, value: Long) {
        var v = value
        // Infix `and` binds tighter than `!=`, so the loop runs while bits remain above the low
        // seven.
        while (v and 0x7FL.inv() != 0L) {
            out.write(((v and 0x7F) or 0x80).toInt())
            v = v ushr 7
        }
        // The last byte has no continuation bit.
        out.write(v.toInt())
    }

    /**
     * Wire type 0: the tag is the field number shifted left by three, followed by the value as a
     * varint.
     */
    private fun int(field: Int, value: Long) = ByteArrayOutputStream().also { varint(it, (field shl 3).toLong()); varint(it, value) }.toByteArray()

    /**
     * Wire type 2: the tag, then the byte length as a varint, then the bytes themselves.
     */
    private fun bytes(field: Int, value: ByteArray) = ByteArrayOutputStream().also {
        varint(it, ((field shl 3) or 2).toLong())
        varint(it, value.size.toLong())
        it.write(value)
    }.toByteArray()

    private fun str(field: Int, value: String) = bytes(field, value.toByteArray())

    /**
     * A message is just its encoded fields placed one after another.
     */
    private fun msg(vararg parts: ByteArray) = ByteArrayOutputStream().also { out -> parts.forEach { out.write(it) } }.toByteArray()
}
