/*
 * Launches with onboarding not completed and checks that the welcome text and its "Get started"
 * button appear.
 */
package com.telrevel.app

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun firstRunShowsOnboarding() {
        launch(onboarded = false)
        waitFor("Welcome to TelreVel")
        compose.onNodeWithText("Get started").assertExists()
    }
}
