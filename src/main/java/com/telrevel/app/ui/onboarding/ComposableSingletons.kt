/*
 * Keeps one shared composable lambda that renders the onboarding screen, passing an empty trailing
 * lambda.
 */
package com.telrevel.app.ui.onboarding

import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    @JvmField
    val lambda1: @Composable () -> Unit = { OnboardingScreen {  } }
}
