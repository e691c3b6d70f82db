/*
 * Review-screen phases: cutout being produced, cutout ready, or no garment or unloadable source
 * image.
 */
package com.telrevel.app.ui.garment

enum class ReviewPhase { PROCESSING, READY, EMPTY }
