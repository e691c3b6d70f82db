package com.telrevel.app.ui.tryon

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader

import com.telrevel.app.domain.model.AvatarModel
import com.telrevel.app.domain.model.GarmentCategory
import com.telrevel.app.domain.model.GarmentLayer
import com.telrevel.app.imaging.BodyProfileExtractor
import com.telrevel.app.ui.avatar.AvatarRenderer

import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Composes a try-on image in layers:
 *
 * 1. shading background + soft ground contact shadow
 * 2. avatar render underneath for body volume
 * 3. for each garment in wearing order:
 *    - drape the cutout over the body geometry (or the extracted BodyProfile) derived
 *      from the avatar silhouette, or draw it at its placement rect when neither exists
 *    - multiply by the spatial body light when available (else edge darkening), then
 *      vertical fold bands, contact occlusion and a highlight, each scaled by the
 *      garment's [FabricProfile]
 */
object TryOnComposer {

    /** Selects the geometry-based drape whenever a usable body geometry exists. */
    private const val USE_GEOMETRY_DRAPE = true

    // Background gradient, kept as raw ARGB.
    private const val BG_TOP = 0xFFF6F4F0.toInt()
    private const val BG_BOTTOM = 0xFFE7E2DA.toInt()

    // Fold density.
    private const val FOLD_COUNT = 3   // Gentle vertical drapery folds per layer

    // Spatial body light for the folds/shade — coarse by design (a shading gradient,
    // not accuracy target).
    private const val LUM_COLS = 24
    /**
     * 24 × 48 = 1152 cells.
     */
    private const val LUM_ROWS = 48
    /**
     * Alpha threshold on the 0..255 scale.
     */
    private const val LUM_ALPHA_FLOOR = 24

    fun compose(
        context: Context,
        avatar: AvatarModel,
        layers: List<GarmentLayer>,
        targetHeight: Int = 1600,
    ): Bitmap {
        // Base = avatar render (full body).
        val avatarBmp = AvatarRenderer.render(context, avatar, targetHeight)
        val w = avatarBmp.width
        val h = avatarBmp.height

        // Silhouette-derived body profile for the drape.
        // Any failure falls back to the parametric rects.
        val bodyProfile = runCatching { BodyProfileExtractor.extract(avatarBmp) }
            .getOrNull()?.takeIf { it.isUsable }
        val landmarks = bodyProfile?.let { BodyLandmarks.detect(it) }
        // Geometry is derived only from a usable profile, so no profile means no geometry drape.
        val bodyGeometry = bodyProfile?.let { GeometrySynth.fromProfile(it) }?.takeIf { it.isUsable() }
        // Coarse body luminance for the shading; null -> edge shading per layer.
        val rawLum = runCatching {
            // Built once per compose from the unclothed render and shared by all layers.
            buildLuminanceGrid(avatarBmp, LUM_COLS, LUM_ROWS)
        }.getOrNull()

        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)

        // 1. Shading background.
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, 0f, 0f, h.toFloat(), BG_TOP, BG_BOTTOM, Shader.TileMode.CLAMP)
        }
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), bgPaint)

        // 2. Ground contact shadow (single soft blurred ellipse — grounds the mannequin).
        drawContactShadow(canvas, w, h)

        // 3. Guide mannequin (draped garments cover most of it; shows through at hems).
        canvas.drawBitmap(avatarBmp, 0f, 0f, null)

        // 4. Garments in wearing order (base first, top last).
        for (layer in GarmentStack.order(layers)) {
            drawLayer(canvas, avatar, layer, w, h, bodyProfile, bodyGeometry, landmarks, rawLum)
        }
        // Recycled last: it is drawn in step 3, and the profile and grid have already read it.
        avatarBmp.recycle()
        return result
    }

    /** One garment: drape (body-warped mesh when profiled) + shading/folds/occlusion. */
    private fun drawLayer(
        canvas: Canvas,
        avatar: AvatarModel,
        layer: GarmentLayer,
        w: Int,
        h: Int,
        bodyProfile: BodyProfile?,
        bodyGeometry: BodyGeometry?,
        landmarks: BodyLandmarks.Landmarks?,
        rawLum: FloatArray?,
    ) {
        // An unreadable or missing cutout skips the layer entirely.
        val garment = BitmapFactory.decodeFile(layer.processed.cutoutPath) ?: return
        val anchor = avatar.anchorFor(layer.category) ?: avatar.anchorFor(GarmentCategory.UPPER_BODY)
            ?: run { garment.recycle(); return }
        val fab = layer.processed.fabricType.profile()
        val adjust = layer.adjustment

        val rect = TryOnGeometry.placeGarment(
            garment.width,
            garment.height,
            anchor.left, anchor.top,
            anchor.right, anchor.bottom,
            w, h,
            adjust.scale, adjust.offsetX, adjust.offsetY,
        )

        val rotated = adjust.rotationDeg != 0f
        if (rotated) {
            // Rotation is about the placement rect center. Every path below returns here, so the
            // restore further down always pairs with this save.
            canvas.save()
            canvas.rotate(adjust.rotationDeg, rect.centerX, rect.centerY)
        }

        // Built per layer because the light strength depends on the fabric.
        val bodyLight = rawLum?.let { LuminanceField.fromRaw(it, LUM_COLS, LUM_ROWS, fab.bodyLightStrength) }

        val supported = layer.category.isTryOnSupported()
        if (USE_GEOMETRY_DRAPE && bodyGeometry != null && supported) {
            val rowHalfScale = waistGatherScale(layer.category, landmarks, rect, h, fab)
            val draped = GarmentWarp.buildFromGeometry(
                rect, bodyGeometry, w, h,
                drapeStrength = fab.drapeStrength,
                ease = fab.ease,
                edgeShadeFraction = if (bodyLight == null) fab.edgeShadeFraction else 0f,
                rowHalfScale = rowHalfScale,
            )
            drawDrapedGeometry(canvas, garment, draped, fab, bodyGeometry, rect, w, h, rotated, bodyLight)
        } else {
            val verts = if (bodyProfile != null && supported) {
                warpVerts(bodyProfile, landmarks, layer.category, rect, w, h, fab)
            } else {
                null
            }
            if (verts != null) {
                // bodyProfile is non-null here, because verts is only built when bodyProfile !=
                // null.
                drawDraped(canvas, garment, verts, fab, bodyProfile!!, rect, w, h, rotated, bodyLight)
            } else {
                // Fallback: plain draw at the placement rect for unprofiled categories.
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
                canvas.drawBitmap(
                    garment,
                    Rect(0, 0, garment.width, garment.height),
                    RectF(rect.left, rect.top, rect.right, rect.bottom),
                    paint,
                )
            }
        }
        if (rotated) canvas.restore()
        garment.recycle()
    }

    /** Per-layer mesh verts following the body profile, with waist gathering where it applies. */
    private fun warpVerts(
        profile: BodyProfile,
        landmarks: BodyLandmarks.Landmarks?,
        category: GarmentCategory,
        rect: PlacementRect,
        w: Int,
        h: Int,
        fab: FabricProfile,
    ): FloatArray? {
        // Matches the mesh rows drawn in drawDraped. There are 17 samples, one per vertex row.
        val rows = GarmentWarp.MESH_ROWS
        val centersPx = FloatArray(rows + 1)
        val halfPx = FloatArray(rows + 1)
        val gathers = landmarks != null && BodyLandmarks.gathersAtWaist(category)
        for (r in 0..rows) {
            // r = 0 is the rect top and r = rows its bottom, both inclusive.
            val yPx = rect.top + r.toFloat() / rows * rect.height
            val yNorm = yPx / h
            val sample = profile.sampleAt(yNorm)
            centersPx[r] = sample.center * w
            val gather = if (gathers) {
                // landmarks is non-null here, because gathers requires it.
                BodyLandmarks.waistGather(yNorm, landmarks!!, true, fab.drapeStrength)
            } else {
                1f
            }
            halfPx[r] = sample.halfWidth * w * gather
        }
        return GarmentWarp.buildMesh(rect, GarmentWarp.MESH_COLS, rows, centersPx, halfPx, fab.drapeStrength, fab.ease)
    }

    /** Per-row half-width scale for garments that gather at the waist, or null. */
    private fun waistGatherScale(
        category: GarmentCategory,
        landmarks: BodyLandmarks.Landmarks?,
        rect: PlacementRect,
        h: Int,
        fab: FabricProfile,
    ): FloatArray? {
        if (landmarks == null || !BodyLandmarks.gathersAtWaist(category)) return null
        // 17 entries, one per vertex row of the 16-row mesh drawn in drawDrapedGeometry.
        val rows = GarmentWarp.MESH_ROWS
        return FloatArray(rows + 1) { r ->
            val yNorm = (rect.top + r.toFloat() / rows * rect.height) / h
            BodyLandmarks.waistGather(yNorm, landmarks, true, fab.drapeStrength)
        }
    }

    /** Warped-mesh draw + in-layer shading/folds/occlusion/sheen (masked to garment). */
    private fun drawDraped(
        canvas: Canvas,
        garment: Bitmap,
        verts: FloatArray,
        fab: FabricProfile,
        profile: BodyProfile,
        rect: PlacementRect,
        w: Int,
        h: Int,
        rotated: Boolean,
        bodyLight: LuminanceField?,
    ) {
        val bounds = vertsBounds(verts)
        // An empty verts array gives an inverted rect (min = MAX_VALUE), so it also takes this
        // plain-draw path.
        if (bounds.width() <= 0f || bounds.height() <= 0f) {
            // Degenerate geometry: plain draw, mesh skipped (no error path).
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
            canvas.drawBitmap(garment, null, RectF(rect.left, rect.top, rect.right, rect.bottom), paint)
            return
        }
        val meshPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
        // Rotated: unbounded layer; otherwise the layer is cropped to the mesh bounds.
        val count = if (rotated) {
            // The layer holds only the garment, so the MULTIPLY and SRC_ATOP passes below act on
            // garment pixels and never darken the avatar or the background.
            canvas.saveLayer(null, null)
        } else {
            canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, null)
        }
        // The mesh is 8 × 16 cells, so verts needs at least 9 × 17 × 2 = 306 floats. warpVerts
        // builds it with exactly these counts.
        canvas.drawBitmapMesh(garment, GarmentWarp.MESH_COLS, GarmentWarp.MESH_ROWS, verts, 0, null, 0, meshPaint)

        // Body center at the garment's mid-height anchors shading and sheen.
        val midYNorm = ((rect.top + rect.height / 2f) / h).coerceIn(0f, 1f)
        val bodyCenterX = profile.sampleAt(midYNorm).center * w
        if (bodyLight != null) {
            drawBodyLight(canvas, bodyLight, bounds, w, h)
        } else {
            drawBodyShading(canvas, bounds, bodyCenterX, fab.edgeShadeFraction)
        }
        val foldXs = BodyLandmarks.foldColumns(bounds.left, bounds.right, FOLD_COUNT)
        drawFolds(canvas, bounds, foldXs, fab.foldStrength)
        drawContactOcclusion(canvas, bounds, fab.contactStrength)
        drawSheen(canvas, bounds, bodyCenterX, fab.sheen)
        // Restoring merges the shaded garment layer back onto the canvas.
        canvas.restoreToCount(count) // effects are confined to the garment layer
    }

    /** Geometry-draped mesh draw (with per-vertex colors) + in-layer refinements. */
    private fun drawDrapedGeometry(
        canvas: Canvas,
        garment: Bitmap,
        mesh: GarmentWarp.DrapedMesh,
        fab: FabricProfile,
        geometry: BodyGeometry,
        rect: PlacementRect,
        w: Int,
        h: Int,
        rotated: Boolean,
        bodyLight: LuminanceField?,
    ) {
        val bounds = vertsBounds(mesh.verts)
        if (bounds.width() <= 0f || bounds.height() <= 0f) {
            // Degenerate geometry: plain draw, mesh skipped.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
            canvas.drawBitmap(garment, null, RectF(rect.left, rect.top, rect.right, rect.bottom), paint)
            return
        }
        val meshPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
        val count = if (rotated) {
            canvas.saveLayer(null, null)
        } else {
            canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, null)
        }
        canvas.drawBitmapMesh(garment, GarmentWarp.MESH_COLS, GarmentWarp.MESH_ROWS, mesh.verts, 0, mesh.colors, 0, meshPaint)

        val midYNorm = ((rect.top + rect.height / 2f) / h).coerceIn(0f, 1f)
        val bodyCenterX = geometry.crossSectionAt(midYNorm).center * w
        // Without a light field the shading is carried by the mesh colors.
        if (bodyLight != null) {
            drawBodyLight(canvas, bodyLight, bounds, w, h)
        }
        val foldXs = BodyLandmarks.foldColumns(bounds.left, bounds.right, FOLD_COUNT)
        drawFolds(canvas, bounds, foldXs, fab.foldStrength)
        drawContactOcclusion(canvas, bounds, fab.contactStrength)
        drawSheen(canvas, bounds, bodyCenterX, fab.sheen)
        canvas.restoreToCount(count)
    }

    // --- In-layer refinements ------------------------------------------------------------

    /** Multiplies the garment by the matching crop of the body luminance field. */
    private fun drawBodyLight(
        canvas: Canvas,
        field: LuminanceField,
        bounds: RectF,
        w: Int,
        h: Int,
    ) {
        val argb = field.toGrayArgb()
        val bmp = Bitmap.createBitmap(field.cols, field.rows, Bitmap.Config.ARGB_8888)
        bmp.setPixels(argb, 0, field.cols, 0, 0, field.cols, field.rows)
        // The clamp keeps the crop inside the grid even when the mesh bounds reach past the
        // canvas.
        val srcLeft = (bounds.left / w * field.cols).toInt().coerceIn(0, field.cols - 1)
        val srcTop = (bounds.top / h * field.rows).toInt().coerceIn(0, field.rows - 1)
        // ceil plus the lower bound srcLeft + 1 keeps the source crop at least one cell wide.
        // Example: w = 1000, bounds 300..700, 24 cols gives cells 7 to ceil(16.8) = 17.
        val srcRight = ceil(bounds.right / w * field.cols).toInt().coerceIn(srcLeft + 1, field.cols)
        val srcBottom = ceil(bounds.bottom / h * field.rows).toInt().coerceIn(srcTop + 1, field.rows)
        val lightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            isFilterBitmap = true
            xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
        }
        // The tiny grid is stretched with filtering over the garment bounds, so cells blend
        // instead of showing as blocks.
        canvas.drawBitmap(bmp, Rect(srcLeft, srcTop, srcRight, srcBottom), bounds, lightPaint)
        bmp.recycle()
    }

    /** Darkest at the left/right edges, highlighted toward the body center. */
    private fun drawBodyShading(
        canvas: Canvas,
        bounds: RectF,
        bodyCenterX: Float,
        edgeShadeFraction: Float,
    ) {
        val left = bounds.left
        val right = bounds.right
        if (right - left <= 1f) return
        // Example: edgeShadeFraction 0.3 gives edge 179 and mid round(228.2) = 228. The clamp
        // holds fractions outside 0..1 inside the byte range.
        val edgeBrt = (255f * (1f - edgeShadeFraction)).roundToInt().coerceIn(0, 255)
        val midBrt = (255f * (1f - edgeShadeFraction * 0.35f)).roundToInt().coerceIn(0, 255)
        val edgeColor = (0xFF shl 24) or (edgeBrt shl 16) or (edgeBrt shl 8) or edgeBrt
        val midColor = (0xFF shl 24) or (midBrt shl 16) or (midBrt shl 8) or midBrt
        val centerColor = 0xFFFFFFFF.toInt()
        // Clamping to 0.2..0.8 keeps the five gradient stops strictly increasing. At 0.2 they are
        // 0, 0.1, 0.2, 0.6, 1.
        val centerFrac = ((bodyCenterX - left) / (right - left)).coerceIn(0.2f, 0.8f)
        val shadePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
            shader = LinearGradient(
                left, 0f, right, 0f,
                intArrayOf(edgeColor, midColor, centerColor, midColor, edgeColor),
                floatArrayOf(0f, centerFrac / 2f, centerFrac, (centerFrac + 1f) / 2f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRect(bounds, shadePaint)
    }

    /** Soft vertical darker bands at mannequin seams — draped-cloth feel without a cloth sim. */
    private fun drawFolds(canvas: Canvas, bounds: RectF, foldXs: FloatArray, foldStrength: Float) {
        if (foldStrength <= 0f || foldXs.isEmpty() || bounds.width() <= 1f) return
        // foldStrength 1 gives round(40.8) = 41. The cap of 64 is reached from about 1.57 upward.
        val alpha = (0.16f * foldStrength * 255f).roundToInt().coerceIn(1, 64)
        // Spacing is the width split into count + 1 gaps. At 400 px and 3 folds that is 100, so
        // blur is 18 and each band is 20 px wide.
        val blur = (bounds.width() / (foldXs.size + 1) * 0.18f).coerceAtLeast(1f)
        val half = (bounds.width() / (foldXs.size + 1) * 0.10f).coerceAtLeast(1f)
        val foldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Black with only alpha set. SRC_ATOP keeps the darkening where the garment already
            // has coverage.
            color = alpha shl 24
            maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        }
        for (x in foldXs) {
            canvas.drawRect(x - half, bounds.top, x + half, bounds.bottom, foldPaint)
        }
    }

    /** Top-edge and left/right side occlusion, strength per fabric. */
    private fun drawContactOcclusion(canvas: Canvas, bounds: RectF, contactStrength: Float) {
        if (contactStrength <= 0f) return
        // contactStrength 0.5 gives round(70.1) = 70. The cap of 130 applies from about 0.93.
        val alpha = (0.55f * contactStrength * 255f).roundToInt().coerceIn(1, 130)
        val dark = alpha shl 24
        val clear = 0x00000000
        val srcAtop = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)

        // The top band takes 10% of the height, and each side band below takes 9% of the width.
        val topH = bounds.height() * 0.10f
        val occPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = srcAtop
            shader = LinearGradient(0f, bounds.top, 0f, bounds.top + topH, dark, clear, Shader.TileMode.CLAMP)
        }
        canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + topH, occPaint)

        val sideW = bounds.width() * 0.09f
        val leftOcc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = srcAtop
            shader = LinearGradient(bounds.left, 0f, bounds.left + sideW, 0f, dark, clear, Shader.TileMode.CLAMP)
        }
        canvas.drawRect(bounds.left, bounds.top, bounds.left + sideW, bounds.bottom, leftOcc)

        val rightOcc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = srcAtop
            // The stops are reversed so that the right band is darkest at the outer edge.
            shader = LinearGradient(bounds.right - sideW, 0f, bounds.right, 0f, clear, dark, Shader.TileMode.CLAMP)
        }
        canvas.drawRect(bounds.right - sideW, bounds.top, bounds.right, bounds.bottom, rightOcc)
    }

    /** Faint highlight near the body center (shiny-fabric stand-in). */
    private fun drawSheen(canvas: Canvas, bounds: RectF, bodyCenterX: Float, sheen: Float) {
        if (sheen <= 0f) return
        // sheen 0.1 gives round(25.5) = 26.
        val alpha = (255f * sheen).roundToInt().coerceIn(1, 255)
        // Keeps the highlight peak inside the garment even when the body center lies outside its
        // bounds.
        val cx = bodyCenterX.coerceIn(bounds.left + 1f, bounds.right - 1f)
        val halfWidth = (bounds.width() * 0.17f)
        // For alpha of 128 or more the shifted value is a negative Int, and the ARGB bits are
        // still correct.
        val shineColor = (alpha shl 24) or 0xFFFFFF
        val clear = 0x00FFFFFF
        val sheenPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
            shader = LinearGradient(
                cx - halfWidth, 0f, cx + halfWidth, 0f,
                intArrayOf(clear, shineColor, clear),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        // Upper two-thirds only — shoulders/chest highlight, not the hem.
        canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + bounds.height() * 0.67f, sheenPaint)
    }

    /** Bounds of a mesh-vert FloatArray (x at even indices, y at odd). */
    private fun vertsBounds(verts: FloatArray): RectF {
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        var i = 0
        while (i < verts.size) {
            val x = verts[i]
            // verts must have even size, or this read runs past the end.
            val y = verts[i + 1]
            if (x < minX) minX = x
            if (x > maxX) maxX = x
            if (y < minY) minY = y
            if (y > maxY) maxY = y
            i += 2
        }
        return RectF(minX, minY, maxX, maxY)
    }

    private fun drawContactShadow(canvas: Canvas, w: Int, h: Int) {
        val cx = w / 2f
        // Near the bottom of the canvas. With h = 1600 the center is at about 1555 px, the
        // half-height is 25.6 and the blur is 19.2.
        val cy = h * 0.972f
        val rx = w * 0.24f
        val ry = h * 0.016f
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Black at 0x44, about 27% opacity.
            color = 0x44000000
            maskFilter = BlurMaskFilter((h * 0.012f).coerceAtLeast(1f), BlurMaskFilter.Blur.NORMAL)
        }
        canvas.drawOval(cx - rx, cy - ry, cx + rx, cy + ry, shadowPaint)
    }

    /** Coarse Rec. 601 luminance grid (row-major) of the composited avatar; -1f = background. */
    private fun buildLuminanceGrid(avatar: Bitmap, cols: Int, rows: Int): FloatArray {
        val small = Bitmap.createScaledBitmap(avatar, cols, rows, true)
        val px = IntArray(cols * rows)
        small.getPixels(px, 0, cols, 0, 0, cols, rows)
        // createScaledBitmap can hand back the source when the size already matches; recycling it
        // then would kill avatarBmp, which compose still draws and recycles later.
        if (small !== avatar) small.recycle()
        return FloatArray(cols * rows) { i ->
            val p = px[i]
            // Pixels under 24 of 255 alpha (about 9%) count as background and get -1f, so a
            // half-covered cell at the silhouette edge is not read as a very dark body.
            if (((p ushr 24) and 0xFF) < LUM_ALPHA_FLOOR) {
                -1f // nearly transparent -> background
            } else {
                (((p ushr 16) and 0xFF) * 0.299f) +
                    (((p ushr 8) and 0xFF) * 0.587f) +
                    ((p and 0xFF) * 0.114f)
            }
        }
    }
}
