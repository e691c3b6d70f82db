/*
 * Shows a two-column grid of avatar models in which tapping a card calls `viewModel.select`, and
 * the Continue button is enabled only while `state.selectedId` is non-null. Continue navigates
 * through `onAvatarChosen` only when `viewModel.confirm()` returns true. Each card prefers a
 * downsampled thumbnail decoded from the model's image asset. When there is no asset or decoding
 * fails, it falls back to a drawable silhouette that is tinted by skin tone and stretched
 * horizontally by body type.
 */
package com.telrevel.app.ui.avatar

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telrevel.app.domain.model.AvatarModel
import com.telrevel.app.ui.components.FitFlowScaffold
import org.koin.androidx.compose.koinViewModel

@Composable
fun AvatarPickerScreen(
    onAvatarChosen: () -> Unit,
    onBack: () -> Unit,
    viewModel: AvatarPickerViewModel = koinViewModel(),
) {
    // Collection follows the lifecycle, so state updates are not observed while the screen is
    // below the started state.
    val state by viewModel.state.collectAsStateWithLifecycle()

    FitFlowScaffold(
        title = "Choose a model",
        primaryLabel = "Continue",
        onPrimary = { if (viewModel.confirm()) onAvatarChosen() },
        onBack = onBack,
        primaryEnabled = state.selectedId != null,
    ) { modifier ->
        Column(modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            Text(
                "Pick a model to preview your garment on. Models are AI-generated; the try-on is an illustrative overlay, not a real fit.",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(vertical = 12.dp),
            )
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // Keying by id keeps card identity stable when the list changes; Compose lazy
                // grids reject duplicate keys, so ids must be unique.
                items(state.avatars, key = { it.id }) { avatar ->
                    AvatarCard(
                        avatar = avatar,
                        selected = avatar.id == state.selectedId,
                        onClick = { viewModel.select(avatar.id) },
                    )
                }
            }
        }
    }
}

@Composable
private fun AvatarCard(avatar: AvatarModel, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // Unselected cards still draw a 2dp transparent border, so selecting a card changes only its
    // colour, not its size.
    val borderColor =
        if (selected) MaterialTheme.colorScheme.primary else Color.Transparent
    Column(
        modifier = Modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(2.dp, borderColor, shape)
            .clickable(onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(AvatarStyle.ASPECT_WIDTH.toFloat() / AvatarStyle.ASPECT_HEIGHT),
            contentAlignment = Alignment.Center,
        ) {
            val ctx = LocalContext.current
            val asset = avatar.imageAsset
            // Decode a downsampled thumbnail once per asset.
            val bitmap = remember(asset) {
                // A null asset skips decoding and yields null, which selects the drawable branch
                // below.
                asset?.let { loadAssetThumbnail(ctx, it, 360) }
            }
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = avatar.displayName,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // Fallback branch, used both when the model has no asset and when decoding
                // returned null.
                Image(
                    painter = painterResource(AvatarDrawables.resFor(avatar.drawableResName)),
                    contentDescription = avatar.displayName,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { scaleX = AvatarStyle.bodyScaleX(avatar.bodyType) },
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(Color(AvatarStyle.skinColor(avatar.skinTone))),
                )
            }
        }
        Text(
            avatar.displayName,
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            AvatarStyle.subtitle(avatar),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Decode a downsampled bitmap from an asset. A first pass reads the dimensions, then a
 * power-of-two `inSampleSize` keeps the decoded width near [reqWidthPx]. Returns null on
 * any failure so the caller can fall back to the drawable silhouette.
 */
private fun loadAssetThumbnail(
    context: Context,
    assetPath: String,
    reqWidthPx: Int,
): ImageBitmap? = runCatching {
    // Bounds-only decoding fills `outWidth` and `outHeight` without allocating pixels; the
    // returned bitmap is discarded.
    val bounds = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    context.assets.open(assetPath).use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    // The sample size doubles while the next size would still reach `reqWidthPx`, so the decoded
    // width never drops below it. For example, a width of 1500 with a target of 360 gives 750
    // (sample 2), then 375 (sample 4); 187 would be too small, so the sample stays at 4. If the
    // bounds pass failed and `outWidth` is negative, the sample stays at 1.
    while (bounds.outWidth / (sample * 2) >= reqWidthPx) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    // The asset is opened again because the first pass consumed the stream.
    val bmp = context.assets.open(assetPath).use {
        BitmapFactory.decodeStream(it, null, opts)
    }
    // A null decode result passes through as null, and exceptions from opening or decoding are
    // turned into null by `runCatching`.
    bmp?.asImageBitmap()
}.getOrNull()
