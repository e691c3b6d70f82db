package com.telrevel.app.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telrevel.app.domain.model.HistoryEntry
import com.telrevel.app.imaging.BitmapUtils
import org.koin.androidx.compose.koinViewModel

/** Start of every look: a new look, the latest saved ones, and the ways to history and settings. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onNewLook: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenSettings: () -> Unit,
    viewModel: HomeViewModel = koinViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("TelreVel") },
                actions = {
                    TextButton(onClick = onOpenHistory) { Text("History") }
                    TextButton(onClick = onOpenSettings) { Text("Settings") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Button(
                onClick = {
                    viewModel.startNewLook()
                    onNewLook()
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("New look") }
            Text("Recent looks", style = MaterialTheme.typography.titleMedium)
            if (!state.loading && state.recents.isEmpty()) {
                Text("No saved looks yet.", style = MaterialTheme.typography.bodyMedium)
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                state.recents.forEach { entry -> RecentLook(entry) }
            }
        }
    }
}

@Composable
private fun RecentLook(entry: HistoryEntry) {
    val thumb = remember(entry.imagePath) { BitmapUtils.decodeSampledFromFile(entry.imagePath, 320)?.asImageBitmap() }
    Column(modifier = Modifier.width(120.dp)) {
        if (thumb != null) {
            Image(thumb, contentDescription = "Look with ${entry.avatarName}", contentScale = ContentScale.Fit, modifier = Modifier.size(120.dp, 200.dp))
        }
        Text(entry.avatarName, style = MaterialTheme.typography.labelLarge)
        Text(entry.category.displayName, style = MaterialTheme.typography.labelSmall)
    }
}
