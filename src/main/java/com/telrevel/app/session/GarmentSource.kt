/*
 * Where a garment photo came from: the camera or the gallery.
 */
package com.telrevel.app.session

enum class GarmentSource { CAMERA, GALLERY }
