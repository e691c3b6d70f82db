/*
 * Keeps one try-on flow's state in MutableStateFlows, exposing read-only StateFlows for observers
 * and current*() getters for direct reads. Layer edits replace the whole list so collectors
 * receive a new value. A plain flag, outside any flow, marks a pending add-layer request until
 * consumed; startNewLook and clear reset it with the flows.
 */
package com.telrevel.app.session

import com.telrevel.app.domain.model.AvatarModel
import com.telrevel.app.domain.model.FabricType
import com.telrevel.app.domain.model.GarmentLayer
import com.telrevel.app.domain.model.ProcessedGarmentImage
import com.telrevel.app.domain.model.TryOnAdjustment
import com.telrevel.app.domain.model.TryOnResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the in-memory state of an in-progress try-on session.
 */
class TryOnSession {
    private var addingLayer = false

    private val _garment = MutableStateFlow<GarmentDraft?>(null)
    val garment: StateFlow<GarmentDraft?> = _garment.asStateFlow()

    private val _layers = MutableStateFlow<List<GarmentLayer>>(emptyList())
    val layers: StateFlow<List<GarmentLayer>> = _layers.asStateFlow()

    private val _selectedLayerId = MutableStateFlow<String?>(null)
    val selectedLayerId: StateFlow<String?> = _selectedLayerId.asStateFlow()

    private val _avatar = MutableStateFlow<AvatarModel?>(null)
    val avatar: StateFlow<AvatarModel?> = _avatar.asStateFlow()

    private val _result = MutableStateFlow<TryOnResult?>(null)
    val result: StateFlow<TryOnResult?> = _result.asStateFlow()

    fun setGarment(draft: GarmentDraft) {
        _garment.value = draft
    }

    fun addLayer(processed: ProcessedGarmentImage) {
        val layer = GarmentLayer(processed = processed)
        // Appends by building a new list rather than mutating, so the StateFlow emits; the new
        // layer then becomes selected.
        _layers.value = _layers.value + layer
        _selectedLayerId.value = layer.id
    }

    fun updateAdjustment(layerId: String, adjustment: TryOnAdjustment) {
        // Only the matching layer is copied; an unknown id yields a list equal to the old one, and
        // StateFlow skips emitting equal values.
        _layers.value = _layers.value.map { layer ->
            if (layer.id == layerId) layer.copy(adjustment = adjustment) else layer
        }
    }

    fun updateFabric(layerId: String, fabric: FabricType) {
        _layers.value = _layers.value.map { layer ->
            if (layer.id == layerId) {
                // The nested copy changes only the fabric type inside the processed image, leaving
                // the layer's adjustment as it was.
                layer.copy(processed = layer.processed.copy(fabricType = fabric))
            } else {
                layer
            }
        }
    }

    fun removeLayer(layerId: String) {
        val remaining = _layers.value.filterNot { it.id == layerId }
        _layers.value = remaining
        // Example: removing the selected layer B from [A, B, C] selects C, the last remaining
        // layer; removing the only layer sets the selection to null.
        if (_selectedLayerId.value == layerId) {
            _selectedLayerId.value = remaining.lastOrNull()?.id
        }
    }

    fun selectLayer(layerId: String) {
        // Ids not in the list are ignored, so this call never selects an unknown layer.
        if (_layers.value.any { it.id == layerId }) {
            _selectedLayerId.value = layerId
        }
    }

    fun setAvatar(avatar: AvatarModel) {
        _avatar.value = avatar
    }

    fun setResult(result: TryOnResult) {
        _result.value = result
    }

    fun beginAddLayer() {
        addingLayer = true
    }

    /**
     * Returns true once per beginAddLayer call, then false until beginAddLayer is called again.
     */
    fun consumeAddingLayer(): Boolean {
        val wasAdding = addingLayer
        addingLayer = false
        return wasAdding
    }

    fun currentGarment(): GarmentDraft? = _garment.value
    fun currentLayers(): List<GarmentLayer> = _layers.value
    /**
     * Resolves the id against the current list; null when nothing is selected or no layer matches.
     */
    fun selectedLayer(): GarmentLayer? = _layers.value.firstOrNull { it.id == _selectedLayerId.value }
    fun currentAvatar(): AvatarModel? = _avatar.value
    fun currentResult(): TryOnResult? = _result.value

    /** Clear the layer editor but keep the loaded avatar. */
    fun startNewLook() {
        _garment.value = null
        _layers.value = emptyList()
        _selectedLayerId.value = null
        _result.value = null
        addingLayer = false
    }

    /** Full reset — forget everything, including the avatar. */
    fun clear() {
        _garment.value = null
        _layers.value = emptyList()
        _selectedLayerId.value = null
        _avatar.value = null
        _result.value = null
        addingLayer = false
    }
}
