/*
 * Holds the string names of the app's navigation destinations, so each screen is reached and
 * registered under one shared constant rather than a repeated literal.
 */
package com.telrevel.app.ui.navigation

/**
 * Route names for the app's [androidx.navigation.compose.NavHost].
 */
object Routes {
    const val ONBOARDING = "onboarding"
    const val HOME = "home"
    const val CAPTURE = "capture"
    const val GARMENT_REVIEW = "garment_review"
    const val AVATAR_PICKER = "avatar_picker"
    const val TRYON = "tryon"
    const val RESULT = "result"
    const val HISTORY = "history"
    const val SETTINGS = "settings"
}
