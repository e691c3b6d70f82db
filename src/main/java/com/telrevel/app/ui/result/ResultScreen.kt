/*
 * Shows the try-on result screen, driven by the state of a ResultViewModel obtained through Koin.
 * The central box switches between a spinner, an empty message and the image according to the
 * phase. Saving goes through the view model, with a runtime storage permission request only below
 * Android 10. A LaunchedEffect keyed on the save state turns SAVED or ERROR into a toast and then
 * calls consumeSaveState. Sharing builds an intent from the stored image path with ImageExporter
 * and starts it directly, while the retry and done callbacks go to ResultActions in the bottom
 * bar.
 */
package com.telrevel.app.ui.result

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telrevel.app.R
import com.telrevel.app.imaging.ImageExporter
import com.telrevel.app.ui.components.DisclaimerBanner
import org.koin.androidx.compose.koinViewModel

/**
 * Shows the rendered try-on result with save and share actions, followed by the
 * [DisclaimerBanner] for visualizations and an offline note.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResultScreen(
    onRetry: () -> Unit,
    onDone: () -> Unit,
    viewModel: ResultViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // changes recompose the screen only while it is visible.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // The effect reruns only when saveState changes, so a second SAVED in a row would show no
    // second toast unless the value moves off it in between; consumeSaveState is called after each
    // toast for that reason.
    LaunchedEffect(state.saveState) {
        when (state.saveState) {
            SaveState.SAVED -> {
                Toast.makeText(context, "Saved to your gallery", Toast.LENGTH_SHORT).show()
                viewModel.consumeSaveState()
            }
            SaveState.ERROR -> {
                Toast.makeText(context, "Couldn't save the image", Toast.LENGTH_SHORT).show()
                viewModel.consumeSaveState()
            }
            else -> Unit
        }
    }

    // Only used below API 29, where saving needs WRITE_EXTERNAL_STORAGE.
    val storagePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) viewModel.saveToGallery()
        else Toast.makeText(
            context,
            "Storage permission is needed to save",
            Toast.LENGTH_SHORT,
        ).show()
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text(text = stringResource(R.string.result_title)) })
        },
        bottomBar = {
            Surface(tonalElevation = 2.dp) {
                // onDone is handed to ResultActions as onNextItem, and both callbacks are passed
                // through unchanged, so leaving this screen is decided by the caller's navigation.
                ResultActions(
                    onRetry = onRetry,
                    onNextItem = onDone,
                )
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives this box all the height left after the action row, banner and note
            // are measured, and clip rounds the image corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Each phase maps to exactly one view here, and the save and share row below is
                // shown only in READY.
                when (state.phase) {
                    ResultPhase.LOADING -> {
                        CircularProgressIndicator()
                    }
                    ResultPhase.EMPTY -> {
                        Text(
                            text = "No result to show.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    ResultPhase.READY -> {
                        // READY does not guarantee a bitmap; when state.image is null, ResultImage
                        // draws nothing and the rounded box stays empty.
                        ResultImage(bitmap = state.image)
                    }
                }
            }

            if (state.phase == ResultPhase.READY) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The button is disabled while saveState is SAVING, so taps during a save
                    // start no further save.
                    OutlinedButton(
                        modifier = Modifier.weight(1f),
                        enabled = state.saveState != SaveState.SAVING,
                        onClick = {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // From API 29 (Q) saving needs no storage permission, so the view
                                // model is called at once.
                                viewModel.saveToGallery()
                            } else {
                                val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
                                // Below API 29 the permission is checked first: if it is already
                                // granted the save runs immediately, otherwise the launcher asks
                                // and its callback saves only when the user grants it.
                                if (ContextCompat.checkSelfPermission(
                                        context,
                                        permission,
                                    ) == PackageManager.PERMISSION_GRANTED
                                ) {
                                    viewModel.saveToGallery()
                                } else {
                                    storagePermissionLauncher.launch(permission)
                                }
                            }
                        },
                    ) {
                        Text(text = stringResource(R.string.result_save))
                    }

                    OutlinedButton(
                        modifier = Modifier.weight(1f),
                        onClick = {
                            val path = state.imagePath ?: return@OutlinedButton
                            runCatching {
                                // A null imagePath makes the tap do nothing. startActivity throws
                                // when no app can handle the intent; runCatching catches that,
                                // along with any failure while building the intent, and shows a
                                // toast instead of crashing.
                                context.startActivity(ImageExporter.shareIntent(context, path))
                            }.onFailure {
                                Toast.makeText(
                                    context,
                                    "No app to share with",
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                        },
                    ) {
                        Text(text = stringResource(R.string.result_share))
                    }
                }
            }

            // The disclaimer and offline note sit outside the phase branch, so they appear in
            // every phase, including LOADING and EMPTY.
            DisclaimerBanner(message = stringResource(R.string.disclaimer_visualization))
            Text(
                text = stringResource(R.string.disclaimer_offline),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Draws the bitmap filling the box with ContentScale.Fit, which keeps its aspect ratio, so a
 * bitmap whose shape differs from the box leaves empty bands at the sides or top and bottom; a
 * null bitmap renders nothing.
 */
@Composable
private fun ResultImage(bitmap: Bitmap?) {
    if (bitmap == null) return
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "Your rendered try-on",
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit,
    )
}
