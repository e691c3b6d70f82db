package com.telrevel.app.ui.avatar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.telrevel.app.domain.model.AvatarModel

/**
 * Resolves the picker "preview" for an avatar.
 *
 * Rendering precedence:
 *  1. Image bundled in assets (`avatar.imageAsset`), scaled to the target size
 *     and returned without tinting or body scaling.
 *  2. Procedural fallback (drawable template + skin tint + body scaleX) used
 *     if the asset is missing or can't be decoded.
 *
 * Returns a [Bitmap] of [targetHeight] px tall, preserving the 100:220 template
 * aspect.
 */
object AvatarRenderer {

    fun render(context: Context, avatar: AvatarModel, targetHeight: Int = 1600): Bitmap {
        val h = targetHeight.coerceAtLeast(1)
        // Integer division rounds down, so the default 1600 gives 1600 * 100 / 220 = 727 px. Both
        // sides are at least 1 so createBitmap never gets a zero size.
        val w = ((h * AvatarStyle.ASPECT_WIDTH) / AvatarStyle.ASPECT_HEIGHT).coerceAtLeast(1)

        // Branch 1: the bundled image, if present.
        avatar.imageAsset?.let { path ->
            renderRaster(context, path, w, h)?.let { return it }
        }

        // Branch 2: procedural drawable fallback.
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // If the template is missing, the result is a blank transparent bitmap of the target size.
        val drawable: Drawable = ContextCompat.getDrawable(
            context,
            AvatarDrawables.resFor(avatar.drawableResName),
        ) ?: return bitmap

        // Tinting without mutate() could change the drawable's shared state, which other users of
        // the same resource might see.
        val tintable = drawable.mutate() ?: return bitmap
        tintable.setTint(AvatarStyle.skinColor(avatar.skinTone))
        tintable.setBounds(0, 0, w, h)

        val body = AvatarStyle.bodyScaleX(avatar.bodyType)
        val save = canvas.save()
        // The pivot is bottom-centre, so the figure widens around its middle and the feet stay on
        // the bottom edge. PLUS (1.22) draws about 887 px across a 727 px bitmap.
        canvas.scale(body, 1f, w / 2f, h.toFloat())
        tintable.draw(canvas)
        // Restore before shading so the gradients cover the unscaled bitmap width.
        canvas.restoreToCount(save)

        // Shade the flat procedural silhouette so it reads 3D instead
        // of a flat blob — horizontal cylinder shading + a vertical light curve.
        applyFormShading(canvas, w, h)
        return bitmap
    }

    /** Decode the bundled image and fit it into the target size (null if absent/corrupt). */
    private fun renderRaster(context: Context, assetPath: String, w: Int, h: Int): Bitmap? =
        runCatching {
            // Any exception, including a missing asset, is caught by runCatching and yields null,
            // which sends render() to the procedural fallback. A null decode returns null straight
            // from renderRaster.
            val src = context.assets.open(assetPath).use { BitmapFactory.decodeStream(it) }
                ?: return null
            if (src.width == w && src.height == h) src
            else Bitmap.createScaledBitmap(src, w, h, /* filter = */ true).also {
                // createScaledBitmap can hand back the source itself, which must not be recycled.
                if (it !== src) src.recycle()
            }
        }.getOrNull()

    /**
     * Two multiply-blended gradients give the flat silhouette shape: horizontal
     * cylindrical shading (lit through the center, shaded toward the contour edges)
     * and vertical depth (lit upper body, shaded feet).
     */
    private fun applyFormShading(canvas: Canvas, w: Int, h: Int) {
        // MULTIPLY keeps the destination alpha, so transparent background stays transparent. White
        // leaves pixels unchanged and grey darkens them.
        val multiply = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
        val hx = w.toFloat()

        // Horizontal: cylinder — lit through the center, darker at the contour edges.
        val hShade = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = multiply
            shader = LinearGradient(
                0f, 0f, hx, 0f,
                intArrayOf(0xFF8E8E8E.toInt(), 0xFFCBCBCB.toInt(), 0xFFFFFFFF.toInt(), 0xFFCBCBCB.toInt(), 0xFF8E8E8E.toInt()),
                floatArrayOf(0f, 0.22f, 0.5f, 0.78f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        // Each edge is multiplied by 0x8E / 0xFF ≈ 0.56 and the centre by 1.0.
        canvas.drawRect(0f, 0f, hx, h.toFloat(), hShade)

        // Vertical: brighter upper body, gently darker toward the feet.
        val vShade = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = multiply
            shader = LinearGradient(
                0f, 0f, 0f, h.toFloat(),
                intArrayOf(0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt(), 0xFFEDEDED.toInt(), 0xFFD2D2D2.toInt()),
                floatArrayOf(0f, 0.60f, 0.85f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        // The top 60% is untouched, and the feet end at 0xD2 / 0xFF ≈ 0.82.
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), vShade)
    }
}
