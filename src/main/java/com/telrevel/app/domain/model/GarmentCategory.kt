/*
 * Garment kinds, each with a display name and a try-on support flag; isTryOnSupported returns that
 * flag, and v1Selectable keeps only the flagged entries.
 */
package com.telrevel.app.domain.model

enum class GarmentCategory(
    val displayName: String,
    /** Whether the v1 try-on flow supports this category. */
    val supportedInV1: Boolean,
) {
    UPPER_BODY("Top", supportedInV1 = true),
    LOWER_BODY("Bottoms", supportedInV1 = true),
    DRESS("Dress", supportedInV1 = true),
    OUTERWEAR("Outerwear", supportedInV1 = true),
    SHOES("Shoes", supportedInV1 = false),
    ACCESSORY("Accessory", supportedInV1 = false),
    UNKNOWN("Unknown", supportedInV1 = false),
    ;

    fun isTryOnSupported(): Boolean = supportedInV1

    companion object {
        /**
         * Holds UPPER_BODY, LOWER_BODY, DRESS and OUTERWEAR, in that order.
         */
        val v1Selectable: List<GarmentCategory> = entries.filter { it.supportedInV1 }
    }
}
