/*
 * Shows a garment's cutout for review and lets the user confirm it before moving on, all driven by
 * the state flow of GarmentReviewViewModel. While the state says it is editing and a cutout path
 * exists, the whole screen is replaced by a cutout editor tied to that path. Otherwise it renders
 * the current review phase: a message when there is nothing to review, a spinner while the
 * background is removed, or the ready view. The ready view holds the image, an optional quality
 * hint, an edit button, a background-removal switch and category chips. Each control sends its
 * change back to the view model through a method reference, and the cutout is drawn over a
 * checkerboard.
 */
package com.telrevel.app.ui.garment

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel
import org.koin.core.parameter.parametersOf
import com.telrevel.app.domain.model.GarmentCategory
import com.telrevel.app.ui.components.FitFlowScaffold
import com.telrevel.app.ui.components.SecondaryButton
import com.telrevel.app.ui.garment.edit.CutoutEditorScreen
import com.telrevel.app.ui.garment.edit.CutoutEditorViewModel
import kotlin.math.ceil

@Composable
fun GarmentReviewScreen(
    onConfirmed: () -> Unit,
    onBack: () -> Unit,
    viewModel: GarmentReviewViewModel = koinViewModel(),
) {
    // Collects only while the lifecycle is at least STARTED, and each new state value recomposes
    // the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Read once into a local so that the null check and the editor branch both work with the same
    // non-null value.
    val cutoutPath = state.cutoutPath
    // If editing is set but there is no path, this falls through to the normal review UI instead
    // of opening an empty editor.
    if (state.editing && cutoutPath != null) {
        // Keying by the path gives each cutout its own editor view model, so a new cutout does not
        // reuse an earlier editor's state. The path also reaches the view model through the Koin
        // parameters.
        val editorVm: CutoutEditorViewModel = koinViewModel(
            key = cutoutPath,
            parameters = { parametersOf(cutoutPath) },
        )
        CutoutEditorScreen(
            onSaved = viewModel::applyEditedCutout,
            onCancel = viewModel::stopEditing,
            viewModel = editorVm,
        )
        // Returning here keeps the scaffold out of composition, so the review UI comes back only
        // once editing is false or the path is null.
        return
    }

    // Continue is enabled only in READY, and even then onConfirmed runs only if confirm() returns
    // true.
    FitFlowScaffold(
        title = "Review garment",
        primaryLabel = "Continue",
        onPrimary = { if (viewModel.confirm()) onConfirmed() },
        onBack = onBack,
        primaryEnabled = state.phase == ReviewPhase.READY,
    ) { padding ->
        Column(
            modifier = padding.fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The frame and the empty message take weight(1f), so they fill whatever height the
            // other controls leave.
            when (state.phase) {
                ReviewPhase.EMPTY -> EmptyState(Modifier.fillMaxSize().weight(1f))

                ReviewPhase.PROCESSING -> CutoutFrame(
                    Modifier.fillMaxWidth().weight(1f),
                ) {
                    ProcessingIndicator()
                }

                ReviewPhase.READY -> {
                    CutoutFrame(Modifier.fillMaxWidth().weight(1f)) {
                        // A null path or a file that fails to decode leaves the frame showing only
                        // the checkerboard.
                        CutoutImage(state.cutoutPath)
                    }

                    if (state.showQualityHint) QualityHint()

                    SecondaryButton(
                        text = "Edit cutout",
                        onClick = viewModel::startEditing,
                    )

                    RemoveBackgroundRow(
                        checked = state.removeBackground,
                        onChange = viewModel::setRemoveBackground,
                    )

                    Text("Garment type", style = MaterialTheme.typography.titleSmall)
                    CategoryChips(
                        selected = state.selectedCategory,
                        onSelect = viewModel::selectCategory,
                    )
                }
            }
        }
    }
}

@Composable
private fun CutoutFrame(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val light = MaterialTheme.colorScheme.surfaceVariant
    val dark = MaterialTheme.colorScheme.surface
    // The clip comes before checkerboard, so the cells are cut to the rounded corners, including
    // any cell that runs past the edge.
    Box(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .checkerboard(light = light, dark = dark),
        contentAlignment = Alignment.Center,
    ) { content() }
}

@Composable
private fun CutoutImage(path: String?) {
    // Decoding runs during composition and is repeated only when path changes.
    // BitmapFactory.decodeFile returns null for an unreadable file, so no image is drawn in that
    // case.
    val bitmap = remember(path) {
        path?.let { BitmapFactory.decodeFile(it)?.asImageBitmap() }
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = "Garment cutout",
            modifier = Modifier.fillMaxSize().padding(16.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun ProcessingIndicator() {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text("Removing background…", style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun RemoveBackgroundRow(checked: Boolean, onChange: (Boolean) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Remove background", style = MaterialTheme.typography.bodyLarge)
                Text(
                    "Turn off if the cutout looks wrong",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The switch only reports the new value, and the shown state comes back from the view
            // model on the next emission.
            Switch(checked = checked, onCheckedChange = onChange)
        }
    }
}

@Composable
private fun CategoryChips(
    selected: GarmentCategory,
    onSelect: (GarmentCategory) -> Unit,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only categories in v1Selectable get a chip, so a selected category outside that list
        // leaves every chip unselected.
        for (category in GarmentCategory.v1Selectable) {
            FilterChip(
                selected = category == selected,
                onClick = { onSelect(category) },
                label = { Text(category.displayName) },
                colors = FilterChipDefaults.filterChipColors(),
            )
        }
    }
}

@Composable
private fun QualityHint() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.tertiaryContainer,
        contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
    ) {
        Text(
            "Result may be rough. You can edit the cutout, retry better lighting, " +
                "or continue with this image.",
            modifier = Modifier.padding(14.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun EmptyState(modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Text(
            "No garment to review. Go back and capture one.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Paints a checkerboard of [light] and [dark] cells behind the content. */
private fun Modifier.checkerboard(
    light: Color,
    dark: Color,
    cell: Float = 24f,
): Modifier = drawBehind {
    // The whole area is filled with light first, so only the dark cells need drawing, namely those
    // where x + y is odd. Cell size is in pixels, not dp.
    drawRect(light)
    // Counts are rounded up so partial cells reach the edges. For a 50 by 30 area with 24-pixel
    // cells, that gives 3 columns and 2 rows, with dark cells at (1,0), (0,1) and (2,1).
    val cols = ceil(size.width / cell).toInt()
    val rows = ceil(size.height / cell).toInt()
    for (y in 0 until rows) {
        for (x in 0 until cols) {
            if ((x + y) % 2 == 1) {
                drawRect(
                    color = dark,
                    topLeft = Offset(x * cell, y * cell),
                    size = Size(cell, cell),
                )
            }
        }
    }
}
