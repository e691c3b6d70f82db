package com.telrevel.app.imaging

import android.graphics.Bitmap

/** Swappable segmentation backend. */
interface GarmentSegmenter {
    /**
     * Segment [source] into a garment cutout.
     *
     * @param source bitmap to segment.
     * @param removeBackground when true, produce a transparent-background cutout;
     *   otherwise return the photo fully opaque.
     */
    fun segment(source: Bitmap, removeBackground: Boolean): SegmentationOutput
}
