package com.telrevel.app

import android.app.Application
import com.telrevel.app.di.appModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

/** Starts the Koin graph that every screen's view model comes from. */
class TelreVelApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@TelreVelApplication)
            modules(appModule)
        }
    }
}
