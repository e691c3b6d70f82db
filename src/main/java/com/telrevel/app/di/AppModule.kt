package com.telrevel.app.di

import com.telrevel.app.data.history.HistoryRepository
import com.telrevel.app.data.prefs.AppPreferences
import com.telrevel.app.imaging.ClassicalGarmentSegmenter
import com.telrevel.app.imaging.GarmentSegmenter
import com.telrevel.app.imaging.MlMatteSegmenter
import com.telrevel.app.session.TryOnSession
import com.telrevel.app.ui.avatar.AvatarPickerViewModel
import com.telrevel.app.ui.avatar.AvatarRepository
import com.telrevel.app.ui.capture.CaptureViewModel
import com.telrevel.app.ui.garment.GarmentReviewViewModel
import com.telrevel.app.ui.garment.edit.CutoutEditorViewModel
import com.telrevel.app.ui.history.HistoryViewModel
import com.telrevel.app.ui.home.HomeViewModel
import com.telrevel.app.ui.main.MainViewModel
import com.telrevel.app.ui.result.ResultViewModel
import com.telrevel.app.ui.settings.SettingsViewModel
import com.telrevel.app.ui.tryon.TryOnViewModel

import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Koin graph. Singletons hold cross-screen state (preferences, repositories,
 * the in-flight try-on session). ViewModels receive the app Context via
 * androidContext() where they need it.
 */
val appModule = module {
    single { AppPreferences(androidContext()) }
    // One instance for the whole Koin container, so every ViewModel that gets it shares the same
    // in-flight session across screens.
    single { TryOnSession() }

    // Background removal: the classical segmenter is registered on its own and
    // handed to the ML matte segmenter, which is what GarmentSegmenter resolves to.
    single { ClassicalGarmentSegmenter() }
    // The explicit type picks the concrete registration; asking for GarmentSegmenter here would
    // resolve back to this same definition.
    single<GarmentSegmenter> { MlMatteSegmenter(androidContext(), get<ClassicalGarmentSegmenter>()) }

    // Held as a singleton, so each get() returns this same instance.
    single { AvatarRepository() }
    single { HistoryRepository(androidContext()) }

    viewModel { MainViewModel(get()) }
    viewModel { HomeViewModel(get(), get()) }
    viewModel { CaptureViewModel(androidContext(), get()) }
    viewModel { GarmentReviewViewModel(androidContext(), get(), get()) }
    // Callers must supply cutoutPath as a parameter when requesting this ViewModel; resolution
    // fails without it.
    viewModel { (cutoutPath: String) -> CutoutEditorViewModel(androidContext(), cutoutPath) }
    viewModel { AvatarPickerViewModel(get(), get()) }
    viewModel { TryOnViewModel(androidContext(), get()) }
    viewModel { ResultViewModel(androidContext(), get(), get()) }
    viewModel { HistoryViewModel(get()) }
    viewModel { SettingsViewModel(androidContext(), get()) }
}
