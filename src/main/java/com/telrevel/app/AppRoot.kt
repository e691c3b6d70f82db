package com.telrevel.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.telrevel.app.session.TryOnSession
import com.telrevel.app.ui.avatar.AvatarPickerScreen
import com.telrevel.app.ui.capture.CaptureScreen
import com.telrevel.app.ui.garment.GarmentReviewScreen
import com.telrevel.app.ui.history.HistoryScreen
import com.telrevel.app.ui.home.HomeScreen
import com.telrevel.app.ui.main.MainViewModel
import com.telrevel.app.ui.navigation.Routes
import com.telrevel.app.ui.onboarding.OnboardingScreen
import com.telrevel.app.ui.result.ResultScreen
import com.telrevel.app.ui.settings.SettingsScreen
import com.telrevel.app.ui.tryon.TryOnScreen
import org.koin.androidx.compose.KoinAndroidContext
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject
import org.koin.core.annotation.KoinExperimentalAPI

/**
 * The splash while the start route is read, then the app's navigation graph, all bound to the Koin
 * instance that the Application started.
 */
@OptIn(KoinExperimentalAPI::class)
@Composable
fun AppRoot() = KoinAndroidContext {
    val mainViewModel: MainViewModel = koinViewModel()
    val session: TryOnSession = koinInject()
    val start by mainViewModel.state.collectAsStateWithLifecycle()
    val ready = start as? MainViewModel.StartUiState.Ready
    if (ready == null) {
        TelreVelSplash()
        return@KoinAndroidContext
    }
    val nav = rememberNavController()
    val back: () -> Unit = { nav.popBackStack() }
    NavHost(navController = nav, startDestination = ready.startRoute) {
        composable(Routes.ONBOARDING) {
            OnboardingScreen {
                mainViewModel.markOnboardingComplete()
                nav.navigate(Routes.HOME) { popUpTo(Routes.ONBOARDING) { inclusive = true } }
            }
        }
        composable(Routes.HOME) {
            HomeScreen(
                onNewLook = { nav.navigate(Routes.CAPTURE) },
                onOpenHistory = { nav.navigate(Routes.HISTORY) },
                onOpenSettings = { nav.navigate(Routes.SETTINGS) },
            )
        }
        composable(Routes.CAPTURE) {
            CaptureScreen(onConfirmed = { nav.navigate(Routes.GARMENT_REVIEW) }, onBack = back)
        }
        composable(Routes.GARMENT_REVIEW) {
            GarmentReviewScreen(
                onConfirmed = {
                    // A garment added from try-on goes straight back to a fresh try-on of every layer.
                    if (session.consumeAddingLayer()) {
                        nav.navigate(Routes.TRYON) { popUpTo(Routes.TRYON) { inclusive = true } }
                    } else {
                        nav.navigate(Routes.AVATAR_PICKER)
                    }
                },
                onBack = back,
            )
        }
        composable(Routes.AVATAR_PICKER) {
            AvatarPickerScreen(onAvatarChosen = { nav.navigate(Routes.TRYON) }, onBack = back)
        }
        composable(Routes.TRYON) {
            TryOnScreen(
                onResultReady = { nav.navigate(Routes.RESULT) },
                onAddGarment = {
                    session.beginAddLayer()
                    nav.navigate(Routes.CAPTURE)
                },
                onBack = back,
            )
        }
        composable(Routes.RESULT) {
            ResultScreen(
                onRetry = back,
                onDone = { nav.navigate(Routes.HOME) { popUpTo(Routes.HOME) { inclusive = true } } },
            )
        }
        composable(Routes.HISTORY) { HistoryScreen(onBack = back) }
        composable(Routes.SETTINGS) { SettingsScreen(onBack = back) }
    }
}
