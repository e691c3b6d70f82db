package com.telrevel.app.imaging

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.nio.Buffer
import java.nio.FloatBuffer
import kotlin.math.roundToInt

/**
 * Neural background-removal segmenter — U²-Netp run on-device via the ONNX
 * Runtime. It predicts a per-pixel alpha matte, which is then refined
 * (feather) and auto-cropped into a transparent cutout.
 *
 * Model contract (u2netp.onnx):
 *   input : float32 NCHW [1,3,320,320], normalised with ImageNet mean/std
 *   output: saliency map; we take output[0] and stretch it to [0,1].
 *
 * The heavy inference runs under a lock (single shared [OrtSession]); init is lazy.
 * Any failure (missing asset, empty garment mask, exception) falls back to the
 * [fallback] segmenter so the pipeline never breaks.
 */
class MlMatteSegmenter(
    private val appContext: Context,
    private val fallback: GarmentSegmenter,
    private val modelAsset: String = "u2netp.onnx",
    private val maxWorkingDimen: Int = 1024,
    private val edgePadding: Float = 0.06f,
) : GarmentSegmenter {

    /**
     * initialized becomes true after the first load attempt whether or not it succeeded. A failed
     * model load is never retried, and every later call goes to fallback.
     */
    @Volatile private var initialized = false
    @Volatile private var ortSession: OrtSession? = null

    private val lock = Any()

    override fun segment(source: Bitmap, removeBackground: Boolean): SegmentationOutput {
        if (!removeBackground) return fallback.segment(source, removeBackground)
        val session = session() ?: return fallback.segment(source, removeBackground)
        return try {
            runMatting(session, source)
        } catch (t: Throwable) {
            Log.w(TAG, "ML matting failed; falling back to classical separator", t)
            fallback.segment(source, removeBackground)
        }
    }

    private fun runMatting(session: OrtSession, source: Bitmap): SegmentationOutput {
        val working = Cutouts.scaleForWork(source, maxWorkingDimen)
        val w = working.width
        val h = working.height
        val argb = IntArray(w * h)
        working.getPixels(argb, 0, w, 0, 0, w, h)

        // Resize to the network input and build a normalised NCHW tensor.
        val scaled = Bitmap.createScaledBitmap(working, INPUT, INPUT, true)
        // The pixels are already copied into argb. Only a bitmap that scaleForWork created is
        // recycled; the caller's source is left alone.
        if (working !== source) working.recycle()
        val inPx = IntArray(INPUT * INPUT)
        scaled.getPixels(inPx, 0, INPUT, 0, 0, INPUT, INPUT)
        scaled.recycle()
        val saliency = FloatArray(INPUT * INPUT)
        // Shares the init lock, so runs on the single session are serialised and never overlap
        // session creation.
        synchronized(lock) {
            val env = OrtEnvironment.getEnvironment()
            val tensor = normalizeToNchw(inPx)
            OnnxTensor.createTensor(env, FloatBuffer.wrap(tensor), SHAPE).use { input ->
                session.run(mapOf(inputName to input)).use { results ->
                    val out = results[0] as OnnxTensor
                    val fb = out.floatBuffer
                    (fb as Buffer).rewind()
                    // Reads exactly INPUT*INPUT floats. A smaller output throws, which segment
                    // catches and routes to the fallback.
                    fb.get(saliency)
                }
            }
        }
        // Stretch the saliency to the full [0,1] range. No-op when the output is
        // already ~[0,1].
        minMaxStretch(saliency)

        // Upsample the [0,1] matte to working resolution (1-byte alpha, cheap).
        val alphaW = upscaleBilinear(saliency, INPUT, INPUT, w, h)
        // No erosion and no colour decontamination on the ML matte.
        val refined = MatteRefine.refine(
            color = argb, alpha = alphaW, width = w, height = h, bgColor = 0,
            erodeRadius = 0, featherRadius = 1, decontaminateEdges = false,
        )
        // The 16 floor keeps the faint halo left by upsampling and feathering from widening the
        // crop box.
        val bounds = Cutouts.computeBounds(refined.alpha, w, h, threshold = 16)
        if (bounds.isEmpty) return fallback.segment(source, removeBackground = true)

        val padded = Cutouts.padBounds(bounds, w, h, edgePadding)
        // The share of pixels at least half opaque is reported as coverage.
        val coverage = Cutouts.coverage(refined.alpha, threshold = 128)
        val cutout = Cutouts.buildBitmap(refined.color, refined.alpha, w, h, padded)

        return SegmentationOutput(
            cutout = cutout,
            coverage = coverage,
            suggestedCategory = Cutouts.guessCategory(padded.width, padded.height),
        )
    }

    /** Lazily creates the shared ONNX session; null if the model asset is unavailable. */
    private fun session(): OrtSession? {
        // Double-checked locking. Both flags are volatile, so this unlocked read sees the session
        // once initialized is published.
        if (initialized) return ortSession
        synchronized(lock) {
            if (initialized) return ortSession
            try {
                val bytes = appContext.assets.open(modelAsset).use { it.readBytes() }
                val env = OrtEnvironment.getEnvironment()
                val opts = OrtSession.SessionOptions().apply { setIntraOpNumThreads(2) }
                ortSession = env.createSession(bytes, opts).also {
                    inputName = it.inputNames.firstOrNull() ?: "input.1"
                    Log.i(TAG, "U2-Netp ONNX session ready (input=$inputName)")
                }
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to init ONNX matting model; classical fallback in use", t)
                ortSession = null
            }
            initialized = true
            return ortSession
        }
    }

    /**
     * Written under the lock before the volatile initialized write, so threads that see
     * initialized true read the resolved name. The default applies when the model lists no inputs.
     */
    private var inputName: String = "input.1"

    /** Packed ARGB → flat NCHW float [3, INPUT, INPUT], ImageNet-normalised RGB. */
    private fun normalizeToNchw(px: IntArray): FloatArray {
        val area = INPUT * INPUT
        val out = FloatArray(area * 3)
        val gOff = area
        val bOff = area * 2
        for (i in 0 until area) {
            val c = px[i]
            val r = ((c ushr 16) and 0xFF) / 255f
            val g = ((c ushr 8) and 0xFF) / 255f
            val b = (c and 0xFF) / 255f
            // Planar layout: all R values first, then G at offset area, then B at 2*area, matching
            // NCHW order.
            out[i] = (r - MEAN_R) / STD_R
            out[gOff + i] = (g - MEAN_G) / STD_G
            out[bOff + i] = (b - MEAN_B) / STD_B
        }
        return out
    }

    /**
     * Stretches [v] in place so its values span the full [0,1] range.
     * No-op if the values are (nearly) constant.
     */
    private fun minMaxStretch(v: FloatArray) {
        var mn = Float.MAX_VALUE
        var mx = -Float.MAX_VALUE
        for (x in v) { if (x < mn) mn = x; if (x > mx) mx = x }
        val range = mx - mn
        // Near-constant output is left as-is, which avoids dividing by a tiny range.
        if (range < 1e-6f) return
        val inv = 1f / range
        for (i in v.indices) v[i] = (v[i] - mn) * inv
    }

    /** Bilinear upscale of a flat [0,1] map to a packed 8-bit alpha array. */
    private fun upscaleBilinear(src: FloatArray, sw: Int, sh: Int, dw: Int, dh: Int): IntArray {
        val out = IntArray(dw * dh)
        val sxRatio = sw.toFloat() / dw
        val syRatio = sh.toFloat() / dh
        for (y in 0 until dh) {
            // Pixel centres are aligned before clamping. For 320→640, y=0 maps to −0.25, clamped
            // to 0, and y=1 maps to 0.25.
            val syf = ((y + 0.5f) * syRatio - 0.5f).coerceIn(0f, sh - 1f)
            // On the last source row y1 repeats y0, so indexing stays in bounds.
            val y0 = syf.toInt(); val y1 = if (y0 + 1 < sh) y0 + 1 else y0; val wy = syf - y0
            for (x in 0 until dw) {
                val sxf = ((x + 0.5f) * sxRatio - 0.5f).coerceIn(0f, sw - 1f)
                val x0 = sxf.toInt(); val x1 = if (x0 + 1 < sw) x0 + 1 else x0; val wx = sxf - x0
                val v00 = src[y0 * sw + x0]; val v01 = src[y0 * sw + x1]
                val v10 = src[y1 * sw + x0]; val v11 = src[y1 * sw + x1]
                val top = v00 + (v01 - v00) * wx
                val bot = v10 + (v11 - v10) * wx
                val v = top + (bot - top) * wy
                out[y * dw + x] = (v * 255f).roundToInt().coerceIn(0, 255)
            }
        }
        return out
    }

    private companion object {
        const val TAG = "TelreVelMatte"
        const val INPUT = 320
        val SHAPE = longArrayOf(1, 3, INPUT.toLong(), INPUT.toLong())
        // ImageNet normalisation.
        const val MEAN_R = 0.485f
        const val MEAN_G = 0.456f
        const val MEAN_B = 0.406f
        const val STD_R = 0.229f
        const val STD_G = 0.224f
        const val STD_B = 0.225f
    }
}
