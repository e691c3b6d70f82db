package com.telrevel.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** First-run introduction; [onGetStarted] leaves it for good. */
@Composable
fun OnboardingScreen(onGetStarted: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text("Welcome to TelreVel", style = MaterialTheme.typography.headlineMedium)
        Text("1. Photograph a garment or pick one from your gallery.", style = MaterialTheme.typography.bodyLarge)
        Text("2. We cut it out and you choose a model.", style = MaterialTheme.typography.bodyLarge)
        Text("3. Adjust the fit, then save or share the look.", style = MaterialTheme.typography.bodyLarge)
        Button(onClick = onGetStarted, modifier = Modifier.fillMaxWidth()) { Text("Get started") }
    }
}
