/*
 * Default limits: minimum sharpness 60, luminance band 55 to 210.
 */
package com.telrevel.app.imaging

data class QualityThresholds(
    val minSharpness: Double = 60.0,
    val minLuminance: Double = 55.0,
    val maxLuminance: Double = 210.0,
)
