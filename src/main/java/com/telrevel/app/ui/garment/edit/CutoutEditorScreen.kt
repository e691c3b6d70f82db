/*
 * Compose screen for editing a garment cutout: it shows the view model's preview bitmap over a
 * checkerboard, turns taps and drags into normalized image coordinates and forwards them to the
 * view model. Tool chips, sliders and undo/reset buttons below the canvas also call the view model
 * directly, and all displayed values come back through its state flow. Save is enabled only in
 * READY and hands the onSaved callback to the view model's save. Touch mapping accounts for the
 * letterboxing that ContentScale.Fit leaves around the image, so touches in the margins are
 * ignored.
 */
package com.telrevel.app.ui.garment.edit

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telrevel.app.ui.components.FitFlowScaffold
import kotlin.math.ceil

@Composable
fun CutoutEditorScreen(
    onSaved: (String, Int, Int, Float) -> Unit,
    onCancel: () -> Unit,
    viewModel: CutoutEditorViewModel,
) {
    // The screen recomposes on each state emission, and collection pauses while the lifecycle is
    // below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    FitFlowScaffold(
        title = "Edit cutout",
        primaryLabel = "Save",
        onPrimary = { viewModel.save(onSaved) },
        onBack = onCancel,
        primaryEnabled = state.status == EditStatus.READY,
    ) { contentModifier ->
        Column(
            modifier = contentModifier.fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // These lambdas are remembered per viewModel, so the same instances are reused across
            // recompositions while the view model stays the same.
            val onTap = remember(viewModel) { { x: Float, y: Float -> viewModel.onTap(x, y) } }
            val onStrokeStart = remember(viewModel) { { x: Float, y: Float -> viewModel.onStrokeStart(x, y) } }
            val onDrag = remember(viewModel) { { x: Float, y: Float -> viewModel.onDrag(x, y) } }
            val onStrokeEnd = remember(viewModel) { { viewModel.onStrokeEnd() } }

            EditCanvas(
                state = state,
                onTap = onTap,
                onStrokeStart = onStrokeStart,
                onDrag = onDrag,
                onStrokeEnd = onStrokeEnd,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )

            // Only ERROR replaces the controls with a message; every other status keeps the
            // controls visible.
            when (state.status) {
                EditStatus.ERROR -> Text(
                    "Couldn't open this cutout for editing.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                else -> EditControls(state, viewModel)
            }
        }
    }
}

@Composable
private fun EditControls(state: CutoutEditorState, viewModel: CutoutEditorViewModel) {
    // Controls stay usable during SAVING even though the Save button itself is enabled only in
    // READY; any other status disables them.
    val enabled = state.status == EditStatus.READY || state.status == EditStatus.SAVING
    ToolRow(selected = state.tool, onSelect = viewModel::setTool, enabled = enabled)
    // The brush slider is hidden while TAP_ERASE is selected and shown for any other tool.
    if (state.tool != EditTool.TAP_ERASE) {
        LabeledSlider(
            label = "Brush size",
            value = state.brushFraction,
            range = 0.02f..0.25f,
            enabled = enabled,
            onValueChange = viewModel::setBrush,
        )
    }
    LabeledSlider(
        label = "Sensitivity",
        value = state.sensitivity,
        range = 0f..1f,
        enabled = enabled,
        onValueChange = viewModel::setSensitivity,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Undo needs both the general enabled flag and state.canUndo.
        OutlinedButton(
            onClick = viewModel::undo,
            enabled = enabled && state.canUndo,
            modifier = Modifier.weight(1f),
        ) { Text("Undo") }
        OutlinedButton(
            onClick = viewModel::reset,
            enabled = enabled,
            modifier = Modifier.weight(1f),
        ) { Text("Reset") }
    }
}

@Composable
private fun ToolRow(selected: EditTool, onSelect: (EditTool) -> Unit, enabled: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ToolChip("Magic erase", EditTool.TAP_ERASE, selected, onSelect, enabled)
        ToolChip("Erase", EditTool.ERASE, selected, onSelect, enabled)
        ToolChip("Restore", EditTool.RESTORE, selected, onSelect, enabled)
    }
}

@Composable
private fun ToolChip(
    label: String,
    tool: EditTool,
    selected: EditTool,
    onSelect: (EditTool) -> Unit,
    enabled: Boolean,
) {
    // A chip shows as selected when its tool equals the current one; clicking an already selected
    // chip still calls onSelect.
    FilterChip(
        selected = tool == selected,
        onClick = { onSelect(tool) },
        label = { Text(label) },
        enabled = enabled,
    )
}

@Composable
private fun LabeledSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    enabled: Boolean,
    onValueChange: (Float) -> Unit,
) {
    Column {
        Text(label, style = MaterialTheme.typography.labelLarge)
        // The slider reports only values inside range, so the view model receives brush fractions
        // from 0.02 to 0.25 and sensitivity from 0 to 1.
        Slider(value = value, onValueChange = onValueChange, valueRange = range, enabled = enabled)
    }
}

@Composable
private fun EditCanvas(
    state: CutoutEditorState,
    onTap: (x: Float, y: Float) -> Unit,
    onStrokeStart: (x: Float, y: Float) -> Unit,
    onDrag: (x: Float, y: Float) -> Unit,
    onStrokeEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val light = MaterialTheme.colorScheme.surfaceVariant
    val dark = MaterialTheme.colorScheme.surface
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .checkerboard(light, dark),
        contentAlignment = Alignment.Center,
    ) {
        // The image is drawn only when a bitmap exists and both dimensions are positive, which is
        // also what mapToImage requires to return a point.
        val bitmap = state.preview
        val bw = state.width
        val bh = state.height
        if (bitmap != null && bw > 0 && bh > 0) {
            // Conversion is remembered per bitmap reference, so a new preview object is converted
            // again, while recompositions with the same object reuse the result.
            val image = remember(bitmap) { bitmap.asImageBitmap() }
            Image(
                bitmap = image,
                contentDescription = "Editable garment cutout",
                contentScale = ContentScale.Fit,
                // Taps go to onTap, drags become strokes; positions are mapped into normalized
                // image coordinates first.
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(bw, bh) {
                        // Here size is the pixel size of the Image, which fills the Box; taps that
                        // map to null (outside the drawn image) are dropped.
                        detectTapGestures { pos ->
                            mapToImage(pos, size, bw, bh)?.let { (x, y) -> onTap(x, y) }
                        }
                    }
                    .pointerInput(bw, bh) {
                        // Both gesture blocks restart when bw or bh change. If a drag starts in
                        // the margin, no stroke start is sent, but later points inside the image
                        // still reach onDrag, and onStrokeEnd fires on both end and cancel.
                        detectDragGestures(
                            onDragStart = { pos ->
                                mapToImage(pos, size, bw, bh)?.let { (x, y) -> onStrokeStart(x, y) }
                            },
                            onDragEnd = { onStrokeEnd() },
                            onDragCancel = { onStrokeEnd() },
                            onDrag = { change, _ ->
                                mapToImage(change.position, size, bw, bh)
                                    ?.let { (x, y) -> onDrag(x, y) }
                                change.consume()
                            },
                        )
                    },
            )
        }
        // Declared after the image, so the spinner is drawn on top of it, centred by the Box.
        if (state.status == EditStatus.LOADING) {
            CircularProgressIndicator()
        }
    }
}

/**
 * Maps a touch position (view px) to normalized image coordinates [0,1], accounting for the
 * [ContentScale.Fit] letterboxing. Returns null when the touch lands outside the image.
 */
private fun mapToImage(
    pos: Offset,
    viewSize: IntSize,
    bw: Int,
    bh: Int,
): Offset? {
    // This guard prevents a division by zero in the scale and fraction steps below.
    if (bw <= 0 || bh <= 0 || viewSize.width <= 0 || viewSize.height <= 0) return null
    val viewW = viewSize.width.toFloat()
    val viewH = viewSize.height.toFloat()
    // Fit uses the smaller axis ratio. Example: a 1000x800 view with a 500x500 bitmap gives scale
    // = min(2, 1.6) = 1.6, a drawn size of 800x800, offX = 100 and offY = 0.
    val scale = minOf(viewW / bw, viewH / bh)
    val drawnW = bw * scale
    val drawnH = bh * scale
    val offX = (viewW - drawnW) / 2f
    val offY = (viewH - drawnH) / 2f
    // Continuing that example, a touch at (500, 400) gives u = (500 - 100) / 800 = 0.5 and v = 400
    // / 800 = 0.5, while a touch at x = 50 gives a negative u.
    val u = (pos.x - offX) / drawnW
    val v = (pos.y - offY) / drawnH
    // Both edges are inclusive, so touches exactly on the image border map to 0 or 1.
    if (u < 0f || v < 0f || u > 1f || v > 1f) return null
    return Offset(u, v)
}

/** Draws a light/dark checkerboard so transparent areas are visible. */
private fun Modifier.checkerboard(light: Color, dark: Color, cell: Float = 24f): Modifier =
    drawBehind {
        // The light fill covers everything first, and then dark squares are drawn only where row +
        // col is odd. Rounding up covers partial cells; for example, a width of 100 with 24 px
        // cells gives 5 columns, and the last column overhangs the edge, where the clip applied
        // before this modifier in EditCanvas cuts it off.
        drawRect(light)
        val cols = ceil(size.width / cell).toInt()
        val rows = ceil(size.height / cell).toInt()
        for (row in 0 until rows) {
            for (col in 0 until cols) {
                if ((row + col) % 2 == 1) {
                    drawRect(dark, topLeft = Offset(col * cell, row * cell), size = Size(cell, cell))
                }
            }
        }
    }
