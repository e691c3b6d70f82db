/*
 * Compose UI for the try-on step, driven entirely by the state that TryOnScreen collects from
 * TryOnViewModel. The phase decides the preview area: a hint text while EMPTY, a spinner while
 * LOADING, and the preview bitmap in every other phase. The layer strip and adjustment controls
 * hold no state of their own and send every change back through view-model method references.
 * Layer tiles decode their cutout thumbnails on the IO dispatcher through produceState, and the
 * primary button hands onResultReady to saveResult.
 */
package com.telrevel.app.ui.tryon

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telrevel.app.R
import com.telrevel.app.domain.model.FabricType
import com.telrevel.app.domain.model.GarmentLayer
import com.telrevel.app.ui.components.DisclaimerBanner
import com.telrevel.app.ui.components.FitFlowScaffold
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.androidx.compose.koinViewModel

/**
 * Try-on step: live preview of the garment layers over the chosen model, with
 * the layer strip, adjustment controls and the visualization-only disclaimer.
 * "Use this look" saves the current result.
 */
@Composable
fun TryOnScreen(
    onResultReady: () -> Unit,
    onAddGarment: () -> Unit,
    onBack: () -> Unit,
    viewModel: TryOnViewModel = koinViewModel(),
) {
    // Collects with lifecycle awareness, so collection pauses while the screen is below STARTED,
    // and each new state emission recomposes the whole screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The button reads "Saving…" during SAVING but is enabled only in READY, so it cannot start a
    // second save while one is running. saveResult receives onResultReady as its callback rather
    // than this screen navigating itself.
    FitFlowScaffold(
        title = "Try-on",
        primaryLabel = if (state.phase == TryOnPhase.SAVING) "Saving…" else "Use this look",
        onPrimary = { viewModel.saveResult(onResultReady) },
        onBack = onBack,
        primaryEnabled = state.phase == TryOnPhase.READY,
    ) { modifier ->
        Column(modifier = modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // weight(1f) gives the preview all the height left over after the strip, the controls
            // and the banner are measured. The clip rounds the corners of the preview image.
            Box(modifier = Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
                // The else branch covers READY, SAVING and any other phase, so the preview stays
                // on screen while a save runs.
                when (state.phase) {
                    TryOnPhase.EMPTY -> Text(
                        "Nothing to try on yet. Go back and pick a garment and a model.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    TryOnPhase.LOADING -> CircularProgressIndicator()
                    else -> PreviewImage(state.preview)
                }
            }
            // The strip and controls are hidden only in EMPTY and LOADING and remain usable during
            // SAVING.
            if (state.phase != TryOnPhase.EMPTY && state.phase != TryOnPhase.LOADING) {
                LayerStrip(
                    layers = state.layers,
                    selectedLayerId = state.selectedLayerId,
                    onSelect = viewModel::selectLayer,
                    onAdd = onAddGarment,
                )
                // onRemove reads selectedLayerId through the state delegate when it is tapped, not
                // when it is composed. With no selection the tap does nothing, and the button is
                // also disabled unless canRemove is true.
                AdjustControls(
                    scale = state.adjustment.scale,
                    rotationDeg = state.adjustment.rotationDeg,
                    fabric = state.fabric,
                    canRemove = state.canRemove,
                    onScale = viewModel::setScale,
                    onRotation = viewModel::setRotation,
                    onFabric = viewModel::setFabric,
                    onNudge = viewModel::nudge,
                    onReset = viewModel::resetAdjustment,
                    onRemove = { state.selectedLayerId?.let(viewModel::removeLayer) },
                )
            }
            // The disclaimer is drawn in every phase, including EMPTY.
            DisclaimerBanner(message = stringResource(R.string.disclaimer_visualization))
        }
    }
}

@Composable
private fun PreviewImage(bitmap: Bitmap?) {
    // With a null bitmap nothing is drawn, and the parent Box keeps the space empty.
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "Garment previewed on the model",
            modifier = Modifier.fillMaxSize().padding(8.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * The layer strip: one tile per garment layered over the model (tap a tile to
 * make it the adjust target), followed by a tile for adding another garment.
 */
@Composable
private fun LayerStrip(
    layers: List<GarmentLayer>,
    selectedLayerId: String?,
    onSelect: (String) -> Unit,
    onAdd: () -> Unit,
) {
    // The add tile is always the last item, after every layer tile.
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Keying items by layer id keeps each tile's remembered thumbnail attached to its layer
        // when layers are added, removed or reordered. LazyRow rejects duplicate keys, so layer
        // ids must be unique.
        items(layers, key = { it.id }) { layer ->
            LayerThumb(
                layer = layer,
                selected = layer.id == selectedLayerId,
                onClick = { onSelect(layer.id) },
            )
        }
        // This fixed key must not equal any layer id, or it would clash with the layer items.
        item(key = "__add__") {
            AddLayerTile(onClick = onAdd)
        }
    }
}

@Composable
private fun LayerThumb(layer: GarmentLayer, selected: Boolean, onClick: () -> Unit) {
    // The value is null until decoding finishes, and a small spinner stands in for the image until
    // then.
    val thumb = rememberCutoutThumb(layer.processed.cutoutPath)
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier
            .width(72.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                shape = RoundedCornerShape(12.dp),
            )
            .clickable(onClick = onClick)
            .padding(6.dp),
    ) {
        // The 52dp box fits inside the 72dp tile after 6dp padding on each side, which leaves 60dp
        // of width.
        Box(modifier = Modifier.size(52.dp), contentAlignment = Alignment.Center) {
            if (thumb != null) {
                Image(
                    bitmap = thumb.asImageBitmap(),
                    contentDescription = layer.category.displayName,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                CircularProgressIndicator(modifier = Modifier.size(18.dp))
            }
        }
        // Long category names are cut to one line with an ellipsis so that every tile keeps the
        // same height.
        Text(
            layer.category.displayName,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Matches LayerThumb's size, border and padding, so the add tile lines up with the layer tiles.
 */
@Composable
private fun AddLayerTile(onClick: () -> Unit) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier
            .width(72.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(6.dp),
    ) {
        Box(modifier = Modifier.size(52.dp), contentAlignment = Alignment.Center) {
            Icon(Icons.Outlined.Add, contentDescription = "Add another garment")
        }
        Text("Add", style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

/** Decodes the cutout thumbnail off the main thread. */
@Composable
private fun rememberCutoutThumb(path: String): Bitmap? =
    produceState<Bitmap?>(initialValue = null, path) {
        // produceState restarts this block when path changes and cancels the previous decode. The
        // state object is remembered once, so an older bitmap stays visible until the new decode
        // assigns its value.
        value = withContext(Dispatchers.IO) { loadCutoutThumb(path) }
    }.value

/**
 * The values shown come in as parameters and every edit leaves through a callback, so nothing
 * changes on screen until the caller's state changes.
 */
@Composable
private fun AdjustControls(
    scale: Float,
    rotationDeg: Float,
    fabric: FabricType,
    canRemove: Boolean,
    onScale: (Float) -> Unit,
    onRotation: (Float) -> Unit,
    onFabric: (FabricType) -> Unit,
    onNudge: (Float, Float) -> Unit,
    onReset: () -> Unit,
    onRemove: () -> Unit,
) {
    // Offset applied by one nudge of the selected layer.
    val step = 0.03f
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Size", style = MaterialTheme.typography.labelLarge)
                // The slider allows 0.6 to 1.6, so a layer can be shrunk to 60% or enlarged to
                // 160%. onScale fires continuously while the slider is dragged.
                Slider(
                    value = scale,
                    onValueChange = onScale,
                    valueRange = 0.6f..1.6f,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                )
                // The button is labelled "Reset size" but calls onReset, which TryOnScreen wires
                // to resetAdjustment.
                IconButton(onClick = onReset) { Icon(painterResource(R.drawable.ic_reset), "Reset size") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Tilt", style = MaterialTheme.typography.labelLarge)
                // Tilt allows plus or minus 45 degrees around zero.
                Slider(
                    value = rotationDeg,
                    onValueChange = onRotation,
                    valueRange = -45f..45f,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                )
                // The remove button sits in the tilt row and is disabled when canRemove is false.
                IconButton(onClick = onRemove, enabled = canRemove) { Icon(painterResource(R.drawable.ic_remove), "Remove garment") }
            }
            // Each tap sends one delta of step on a single axis. For example, three taps on the
            // right arrow send (0.03, 0), three times over, for a total of 0.09 across.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // Manual nudges of the selected layer's position.
                IconButton(onClick = { onNudge(-step, 0f) }) { Icon(painterResource(R.drawable.ic_chevron_left), contentDescription = "Nudge left") }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Up sends a negative y and down a positive y, following screen coordinates in
                    // which y grows downward.
                    IconButton(onClick = { onNudge(0f, -step) }) { Icon(painterResource(R.drawable.ic_chevron_up), contentDescription = "Nudge up") }
                    IconButton(onClick = { onNudge(0f, step) }) { Icon(painterResource(R.drawable.ic_chevron_down), contentDescription = "Nudge down") }
                }
                IconButton(onClick = { onNudge(step, 0f) }) { Icon(painterResource(R.drawable.ic_chevron_right), contentDescription = "Nudge right") }
            }
            // Fabric-behavior selector.
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Fabric", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(end = 8.dp))
                // This row scrolls sideways on its own, so a long list of fabric options does not
                // widen the panel.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each label comes from the option's name: underscores become spaces, then the
                    // text is lowercased and its first letter capitalized, so LIGHT_WEIGHT is
                    // shown as "Light weight". The chip whose option equals fabric is drawn as
                    // selected.
                    items(FabricType.selectable, key = { it.name }) { option ->
                        FilterChip(
                            selected = fabric == option,
                            onClick = { onFabric(option) },
                            label = { Text(option.name.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }) },
                        )
                    }
                }
            }
        }
    }
}
