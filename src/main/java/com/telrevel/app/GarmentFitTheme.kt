package com.telrevel.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource

/** Material 3 theme of the app, on the fit_background colours. */
@Composable
fun GarmentFitTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val background = colorResource(if (darkTheme) R.color.fit_background_dark else R.color.fit_background_light)
    val scheme = if (darkTheme) darkColorScheme() else lightColorScheme()
    MaterialTheme(
        colorScheme = scheme.copy(background = background, surface = background),
        content = content,
    )
}
