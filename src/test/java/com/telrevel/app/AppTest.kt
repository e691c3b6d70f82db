package com.telrevel.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToLog
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telrevel.app.data.history.HistoryRepository
import com.telrevel.app.data.prefs.AppPreferences
import com.telrevel.app.domain.model.GarmentCategory
import com.telrevel.app.domain.model.HistoryEntry
import com.telrevel.app.domain.model.TryOnResult
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf

/** Runs the app from MainActivity, as Android would, with helpers to drive and wait on its screens. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: TelreVelApplication get() = ApplicationProvider.getApplicationContext()

    /**
     * Each Robolectric test builds a new Application, which starts Koin again, and has new app
     * folders, which FileProvider's static cache of roots would not see.
     */
    @After
    fun stopApp() {
        stopKoin()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    fun launch(onboarded: Boolean = true): ActivityScenario<MainActivity> {
        runBlocking { AppPreferences(app).setOnboardingCompleted(onboarded) }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits for [condition]; on a timeout, logs the screen's semantics tree to tell what showed. */
    fun until(timeout: Long = 20_000, condition: () -> Boolean) = try {
        // Idling first lets the main looper deliver what the app's coroutines posted.
        compose.waitUntil(timeout) { compose.waitForIdle(); condition() }
    } catch (e: Throwable) {
        compose.onAllNodes(isRoot())[0].printToLog("SCREEN")
        throw e
    }

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 20_000) = until(timeout) {
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitEnabled(text: String) = until(30_000) {
        runCatching { compose.onNodeWithText(text).assertIsEnabled() }.isSuccess
    }

    fun tap(text: String) {
        waitEnabled(text)
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    /** A garment photo: a [color] T-shirt shape on a plain light background, as a JPEG file. */
    fun garmentPhoto(name: String = "shirt.jpg", color: Int = Color.rgb(30, 70, 160)): File {
        val bmp = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.rgb(235, 235, 230))
        val paint = Paint().apply { this.color = color }
        canvas.drawRect(90f, 80f, 210f, 340f, paint)
        canvas.drawRect(40f, 80f, 260f, 160f, paint)
        // Stripes give the photo the edges that the blur check looks for.
        paint.color = Color.WHITE
        for (y in 100 until 340 step 24) canvas.drawRect(100f, y.toFloat(), 200f, y + 8f, paint)
        return File(app.cacheDir, name).apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
    }

    /** Saves a look into the history as the result screen does; returns its entry. */
    fun saveLook(avatarName: String): HistoryEntry {
        val file = garmentPhoto("result_$avatarName.jpg")
        val result = TryOnResult(jobId = "job", avatarId = avatarName.lowercase(), category = GarmentCategory.UPPER_BODY, resultPath = file.path)
        Thread.sleep(2) // distinct createdAt, so "newest first" has one answer
        return koin<HistoryRepository>().saveFromResult(result, avatarName)!!
    }

    fun activity(scenario: ActivityScenario<MainActivity>): MainActivity {
        lateinit var found: MainActivity
        scenario.onActivity { found = it }
        return found
    }

    /** On the capture screen: picks [photo] from the "gallery" as the system picker would return it. */
    fun pickFromGallery(scenario: ActivityScenario<MainActivity>, photo: File) {
        tap("Choose from gallery")
        val shadow = shadowOf(activity(scenario))
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val uri = Uri.parse("content://media/external/images/${photo.name}")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { photo.inputStream() }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    /** From home through capture to a finished cutout on the review screen. */
    fun reachReview(scenario: ActivityScenario<MainActivity>, photo: File = garmentPhoto()) {
        tap("New look")
        pickFromGallery(scenario, photo)
        waitFor("Retake")
        tap("Use this photo")
        waitFor("Garment type", timeout = 30_000)
    }

    /** From home through capture, review and the avatar picker to a rendered try-on of one garment. */
    fun reachTryOn(scenario: ActivityScenario<MainActivity>) {
        reachReview(scenario)
        waitEnabled("Continue")
        tap("Continue")
        waitFor("Choose a model")
        tap("Continue")
        waitEnabled("Use this look")
    }
}
