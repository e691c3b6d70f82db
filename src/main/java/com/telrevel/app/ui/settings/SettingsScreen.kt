/*
 * Shows how many looks are saved and a "Delete all data" button wired to the view model's
 * deleteAllData. The screen reads everything from the view model's state flow. The button is
 * disabled while state.deleting is true, so a delete in progress cannot be started again. When
 * state.justDeleted turns true, the screen shows a short toast and then calls consumeJustDeleted.
 */
package com.telrevel.app.ui.settings

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telrevel.app.ui.components.FitFlowScaffold
import org.koin.androidx.compose.koinViewModel

/** How many looks are saved, and a way to delete all of the app's data. */
@Composable
fun SettingsScreen(onBack: () -> Unit, viewModel: SettingsViewModel = koinViewModel()) {
    // collectAsStateWithLifecycle collects the flow only while the lifecycle is at least STARTED,
    // so a hidden screen does not keep collecting.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The effect is keyed on the flag, so it runs again only when the flag's value changes. While
    // the flag stays true, a second deletion would not show another toast.
    LaunchedEffect(state.justDeleted) {
        if (state.justDeleted) {
            Toast.makeText(context, "All saved looks and photos deleted", Toast.LENGTH_SHORT).show()
            // Hands the event back once the toast has been shown. The key must go false before a
            // later true can restart the effect.
            viewModel.consumeJustDeleted()
        }
    }
    FitFlowScaffold(
        title = "Settings",
        primaryLabel = "Delete all data",
        onPrimary = viewModel::deleteAllData,
        onBack = onBack,
        primaryEnabled = !state.deleting,
    ) { modifier ->
        Column(modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Saved looks: ${state.savedCount}", style = MaterialTheme.typography.titleMedium)
            Text(
                "Deleting removes every saved look and every garment photo and cutout on this device.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
