/*
 * Starts the app's single activity, which draws edge to edge and hands its whole screen to AppRoot
 * inside GarmentFitTheme. A separate composable shows the app's title centred on screen.
 */
package com.telrevel.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent, so the content is laid out behind the status and navigation
        // bars from its first frame.
        enableEdgeToEdge()

        setContent {
            GarmentFitTheme {
                AppRoot()
            }
        }
    }
}

@Composable
internal fun TelreVelSplash() {
    // Filling the whole screen and centring on both axes puts the title in the middle.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "TelreVel",
            style = MaterialTheme.typography.displaySmall,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}
