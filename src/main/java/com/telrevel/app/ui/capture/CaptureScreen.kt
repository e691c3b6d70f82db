package com.telrevel.app.ui.capture

import android.graphics.BitmapFactory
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telrevel.app.ui.components.FitFlowScaffold
import com.telrevel.app.ui.components.SecondaryButton
import java.io.File
import org.koin.androidx.compose.koinViewModel

/** Photograph or pick a garment, then keep the photo or take another. */
@Composable
fun CaptureScreen(
    onConfirmed: () -> Unit,
    onBack: () -> Unit,
    viewModel: CaptureViewModel = koinViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The camera writes into this cache file; kept across recreation while the camera is open.
    var photoPath by rememberSaveable { mutableStateOf<String?>(null) }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = photoPath?.let(::File)
        photoPath = null
        if (file == null) return@rememberLauncherForActivityResult
        if (saved) viewModel.onPhotoCaptured(file) else file.delete()
    }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(viewModel::onPhotoPicked)
    }

    FitFlowScaffold(
        title = "Photograph your garment",
        primaryLabel = "Use this photo",
        onPrimary = { if (viewModel.confirmDraft()) onConfirmed() },
        onBack = onBack,
        primaryEnabled = state.phase == CapturePhase.REVIEW,
    ) { modifier ->
        Column(
            modifier = modifier.fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            when (state.phase) {
                CapturePhase.CAPTURING -> {
                    Text(
                        "Lay the garment flat on a plain background, in good light.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    SecondaryButton(text = "Take photo", onClick = {
                        val dir = File(context.cacheDir, "garments").apply { mkdirs() }
                        val file = File.createTempFile("camera_", ".jpg", dir)
                        photoPath = file.absolutePath
                        takePicture.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
                    })
                    SecondaryButton(text = "Choose from gallery", onClick = { pickImage.launch("image/*") })
                    state.error?.let { error ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                error,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f),
                            )
                            TextButton(onClick = viewModel::consumeError) { Text("Dismiss") }
                        }
                    }
                }
                CapturePhase.PROCESSING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                CapturePhase.REVIEW -> {
                    val draft = state.draft
                    val photo = remember(draft?.filePath) {
                        draft?.let { BitmapFactory.decodeFile(it.filePath)?.asImageBitmap() }
                    }
                    if (photo != null) {
                        Image(
                            bitmap = photo,
                            contentDescription = "Garment photo",
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxWidth().weight(1f),
                        )
                    }
                    draft?.quality?.warnings?.forEach { warning ->
                        Text(warning, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodyMedium)
                    }
                    SecondaryButton(text = "Retake", onClick = viewModel::onRetake)
                }
            }
        }
    }
}
