package com.telrevel.app.imaging

import android.graphics.Bitmap

/**
 * Fully on-device garment segmentation built from classical image-processing passes:
 *
 *  1. Downscale to a bounded working resolution.
 *  2. [BackgroundRemover]: separates the garment from the background.
 *  3. [MatteRefine]: refines the alpha edge.
 *  4. Crop to the padded garment bounds.
 *
 * When the mask covers an implausible share of the image or is empty, the
 * unmasked photo is returned instead.
 */
class ClassicalGarmentSegmenter(
    private val maxWorkingDimen: Int = 1024,
    private val edgePadding: Float = 0.04f,
) : GarmentSegmenter {

    override fun segment(source: Bitmap, removeBackground: Boolean): SegmentationOutput {
        val working = Cutouts.scaleForWork(source, maxWorkingDimen)
        val width = working.width
        val height = working.height
        val pixels = IntArray(width * height).also {
            working.getPixels(it, 0, width, 0, 0, width, height)
        }
        // The pixels are already copied out, so the scaled copy can be freed; the caller's source
        // is never recycled here because scaleForWork returns it unchanged when no scaling was
        // needed.
        if (working !== source) working.recycle()

        if (!removeBackground) {
            val bitmap = Cutouts.buildBitmap(pixels, null, width, height, PixelBounds(0, 0, width, height))
            return SegmentationOutput(bitmap, 1f, Cutouts.guessCategory(width, height))
        }

        val mask = BackgroundRemover.removeBackground(pixels, width, height)
        val coverage = mask.coverage

        // A mask covering under 2% or over 97% of the image, or with empty bounds, is not trusted;
        // the whole photo is returned opaque with coverage reported as 1.
        return if (coverage !in 0.02f..0.97f || mask.bounds.isEmpty) {
            val bitmap = Cutouts.buildBitmap(pixels, null, width, height, PixelBounds(0, 0, width, height))
            SegmentationOutput(bitmap, 1f, Cutouts.guessCategory(width, height))
        } else {
            val border = BackgroundRemover.estimateBorderColor(pixels, width, height)

            val refined = MatteRefine.refine(
                color = pixels,
                alpha = mask.alpha,
                width = width,
                height = height,
                bgColor = border,
                erodeRadius = 1,
                featherRadius = 1,
                decontaminateEdges = true,
            )

            // Padding is a fraction of the full working size, not of the garment box: 1024 px wide
            // at 0.04 adds 41 px per side, clamped to the image.
            val padded = Cutouts.padBounds(mask.bounds, width, height, edgePadding)
            val bitmap = Cutouts.buildBitmap(
                refined.color, refined.alpha, width, height, padded,
            )
            // The category comes from the aspect of the padded crop, not of the whole photo.
            SegmentationOutput(bitmap, mask.coverage, Cutouts.guessCategory(padded.width, padded.height))
        }
    }
}
