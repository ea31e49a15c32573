package it.brarotix.app

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking

/**
 * The app's own container with an empty customer book. AppDatabase keeps one instance per JVM, so
 * rows saved by an earlier test would still be there.
 */
fun freshContainer(): AppContainer =
    ApplicationProvider.getApplicationContext<BraroTixApp>().container
        .also { runBlocking { it.repository.clearAll() } }
