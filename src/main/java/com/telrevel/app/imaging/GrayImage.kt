package com.telrevel.app.imaging

/** Grayscale image stored as a flat, row-major pixel array. */
class GrayImage(val pixels: IntArray, val width: Int, val height: Int)
