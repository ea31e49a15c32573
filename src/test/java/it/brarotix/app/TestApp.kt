package it.brarotix.app

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * The app's own container with an empty customer book. AppDatabase keeps one instance per JVM, so
 * rows saved by an earlier test would still be there.
 */
fun freshContainer(): AppContainer =
    ApplicationProvider.getApplicationContext<BraroTixApp>().container
        .also { runBlocking { it.repository.clearAll() } }

/**
 * Waits up to 20 s for [condition], running the main looper's posted work meanwhile: under
 * Robolectric, Compose's waitUntil alone can leave it queued (a Room flow's next list, a coroutine
 * resumed on the main thread), and the screen would never change.
 */
fun ComposeTestRule.waitRunning(condition: () -> Boolean) =
    waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
