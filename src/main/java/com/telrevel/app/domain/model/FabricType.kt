/*
 * Fabric choices with display labels; selectable offers all five, in declaration order.
 */
package com.telrevel.app.domain.model

enum class FabricType(val displayName: String) {
    STANDARD("Standard"),
    STRUCTURED("Denim"),
    KNIT("Knit"),
    FLOWY("Silk"),
    LEATHER("Leather");

    companion object {
        val selectable: List<FabricType> = entries.toList()
    }
}
