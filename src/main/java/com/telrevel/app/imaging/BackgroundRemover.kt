/*
 * Separates a subject from its background in an ARGB pixel array, row-major with index y * width +
 * x. It averages the border pixels into one background color. A stack-based flood fill then
 * spreads inward from every border pixel through 4-connected neighbours close to that color,
 * setting their alpha to 0. An optional pass keeps only the largest 4-connected foreground region.
 * Alpha of 128 or more counts as foreground for the returned coverage and bounds.
 */
package com.telrevel.app.imaging

/**
 * Flood-fills the background starting from the image border. Optionally keeps
 * only the largest connected foreground component.
 */
object BackgroundRemover {

    /**
     * Averages each RGB channel over the perimeter pixels and drops alpha. The side loop skips the
     * first and last rows, so corners are not counted twice: a 3x3 image adds 3 + 3 + 1 + 1 = 8
     * pixels.
     */
    fun estimateBorderColor(argb: IntArray, width: Int, height: Int): Int {
        if (width <= 0 || height <= 0) return 0
        var rSum = 0L
        var gSum = 0L
        var bSum = 0L
        var count = 0L
        fun add(i: Int) {
            val c = argb[i]
            rSum += (c ushr 16) and 0xFF
            gSum += (c ushr 8) and 0xFF
            bSum += c and 0xFF
            count++
        }
        for (x in 0 until width) {
            add(x)
            add((height - 1) * width + x)
        }
        for (y in 1 until height - 1) {
            add(y * width)
            add(y * width + (width - 1))
        }
        if (count == 0L) return 0
        val r = (rSum / count).toInt()
        val g = (gSum / count).toInt()
        val b = (bSum / count).toInt()
        // A border of all 0xFF808080 gives r = g = b = 128, so the result is 0x808080.
        return (r shl 16) or (g shl 8) or b
    }

    fun removeBackground(
        argb: IntArray,
        width: Int,
        height: Int,
        tolerance: Int = 44,
        keepLargestComponent: Boolean = true,
    ): SegmentationMask {
        val n = width * height
        // Every pixel starts opaque and is cleared only by the fill or the component pass.
        val alpha = IntArray(n) { 255 }
        if (n == 0) {
            return SegmentationMask(alpha, width, height, 0f, PixelBounds(0, 0, 0, 0))
        }
        // Images under 3 pixels on a side are returned fully opaque, with coverage 1 and
        // full-image bounds.
        if (width < 3 || height < 3) {
            return SegmentationMask(
                alpha, width, height, 1f,
                PixelBounds(0, 0, width, height),
            )
        }

        val bgColor = estimateBorderColor(argb, width, height)
        val br = (bgColor ushr 16) and 0xFF
        val bg = (bgColor ushr 8) and 0xFF
        val bb = bgColor and 0xFF

        // Size n is enough because visited is set before a pixel is pushed, so no pixel enters the
        // stack twice.
        val stack = IntArray(n)
        var top = 0
        val visited = BooleanArray(n)

        // A pixel that is not close to the background color is neither marked nor pushed, so it
        // stops the fill.
        fun push(i: Int) {
            if (visited[i]) return
            if (isBackgroundColor(br, bg, bb, tolerance, argb[i])) {
                visited[i] = true
                alpha[i] = 0
                stack[top++] = i
            }
        }

        for (x in 0 until width) {
            push(x)
            push((height - 1) * width + x)
        }
        // This loop visits the corners again, but the visited check makes the repeat pushes do
        // nothing.
        for (y in 0 until height) {
            push(y * width)
            push(y * width + (width - 1))
        }

        // Neighbours are bounds-checked, so a step left or right never wraps onto the next row.
        while (top > 0) {
            val i = stack[--top]
            val x = i % width
            val y = i / width
            if (x > 0) push(i - 1)
            if (x < width - 1) push(i + 1)
            if (y > 0) push(i - width)
            if (y < height - 1) push(i + width)
        }

        if (keepLargestComponent) {
            // The fill has emptied the stack, so its array is reused here as scratch.
            keepLargestForeground(alpha, width, height, stack)
        }

        var fgCount = 0
        var minX = width
        var minY = height
        var maxX = 0
        var maxY = 0
        for (i in 0 until n) {
            if (alpha[i] < 128) continue
            fgCount++
            val x = i % width
            val y = i / width
            if (x < minX) minX = x
            if (y < minY) minY = y
            if (x > maxX) maxX = x
            if (y > maxY) maxY = y
        }

        val bounds = if (fgCount == 0) {
            PixelBounds(0, 0, 0, 0)
        } else {
            // Bounds are half-open: a single foreground pixel at (4, 2) gives (4, 2, 5, 3).
            PixelBounds(minX, minY, maxX + 1, maxY + 1)
        }
        val coverage = fgCount.toFloat() / n.toFloat()
        return SegmentationMask(alpha, width, height, coverage, bounds)
    }

    /**
     * Uses the largest per-channel difference. With background (200,200,200), the pixel
     * (230,190,180) gives max(30, 10, 20) = 30, which is within 44, so it counts as background.
     */
    private fun isBackgroundColor(br: Int, bg: Int, bb: Int, tolerance: Int, c: Int): Boolean {
        val dr = ((c ushr 16) and 0xFF) - br
        val dg = ((c ushr 8) and 0xFF) - bg
        val db = (c and 0xFF) - bb
        val d = maxOf(
            if (dr < 0) -dr else dr,
            if (dg < 0) -dg else dg,
            if (db < 0) -db else db,
        )
        return d <= tolerance
    }

    private fun keepLargestForeground(alpha: IntArray, width: Int, height: Int, stack: IntArray) {
        val n = width * height
        // Labels start at 1, so 0 means not yet labelled.
        val label = IntArray(n)
        var nextLabel = 0
        var bestLabel = 0
        var bestSize = 0

        for (i in 0 until n) {
            if (alpha[i] < 128 || label[i] != 0) continue
            nextLabel++
            var top = 0
            var size = 0
            stack[top++] = i
            // Each pixel is labelled when it is pushed, so it enters the stack once and the stack
            // stays within n.
            label[i] = nextLabel
            while (top > 0) {
                val cur = stack[--top]
                size++
                val x = cur % width
                val y = cur / width
                if (x > 0) {
                    val j = cur - 1
                    if (alpha[j] >= 128 && label[j] == 0) {
                        label[j] = nextLabel
                        stack[top++] = j
                    }
                }
                if (x < width - 1) {
                    val j = cur + 1
                    if (alpha[j] >= 128 && label[j] == 0) {
                        label[j] = nextLabel
                        stack[top++] = j
                    }
                }
                if (y > 0) {
                    val j = cur - width
                    if (alpha[j] >= 128 && label[j] == 0) {
                        label[j] = nextLabel
                        stack[top++] = j
                    }
                }
                if (y < height - 1) {
                    val j = cur + width
                    if (alpha[j] >= 128 && label[j] == 0) {
                        label[j] = nextLabel
                        stack[top++] = j
                    }
                }
            }
            // The strict comparison keeps the first region found when two regions are the same
            // size.
            if (size > bestSize) {
                bestSize = size
                bestLabel = nextLabel
            }
        }

        // bestLabel stays 0 only when there are no foreground pixels.
        if (bestLabel == 0) return
        for (i in 0 until n) {
            if (alpha[i] >= 128 && label[i] != bestLabel) {
                alpha[i] = 0
            }
        }
    }
}
