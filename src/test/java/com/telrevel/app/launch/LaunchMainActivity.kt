package com.telrevel.app.launch

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telrevel.app.MainActivity
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start command (`-Dtest=LaunchMainActivity`), left out of the test run: launches
 * MainActivity through the manifest's Application, lets it settle, and writes what the screen shows
 * to target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
class LaunchMainActivity {
    @After
    fun stopApp() = stopKoin()

    @Test
    fun launch() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            val end = System.currentTimeMillis() + 3_000
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
                Thread.sleep(20)
            }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File(System.getProperty("user.dir"), "target/screen.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Wrote ${out.path} (${bitmap.width}x${bitmap.height})")
        }
    }
}
