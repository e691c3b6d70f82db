package com.telrevel.app.ui.tryon

import android.graphics.Bitmap
import com.telrevel.app.domain.model.FabricType
import com.telrevel.app.domain.model.GarmentLayer
import com.telrevel.app.domain.model.TryOnAdjustment

/**
 * Immutable snapshot of the try-on screen. [preview] is the live composite.
 * [layers] is the outfit; [selectedLayerId] is the one the adjustment controls
 * and fabric chips edit. The convenience accessors proxy the selected layer so
 * the UI binds to a single concept.
 */
data class TryOnUiState(
    val phase: TryOnPhase = TryOnPhase.LOADING,
    val preview: Bitmap? = null,
    val layers: List<GarmentLayer> = emptyList(),
    val selectedLayerId: String? = null,
) {
    /**
     * A null or stale id matches no layer and yields null rather than throwing.
     */
    val selectedLayer: GarmentLayer? get() = layers.firstOrNull { it.id == selectedLayerId }
    /**
     * With no selected layer the controls show a default adjustment and STANDARD fabric instead of
     * null.
     */
    val adjustment: TryOnAdjustment get() = selectedLayer?.adjustment ?: TryOnAdjustment()
    val fabric: FabricType get() = selectedLayer?.processed?.fabricType ?: FabricType.STANDARD

    /** A layer can be removed only while more than one remains, so the outfit is never emptied. */
    val canRemove: Boolean get() = layers.size > 1
}
