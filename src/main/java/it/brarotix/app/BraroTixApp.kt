package it.brarotix.app

import android.app.Application
import android.content.Context

/** Application holding the app-wide [AppContainer]. */
class BraroTixApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Set once per process; reading container before this line throws
        // UninitializedPropertyAccessException.
        container = AppContainer(this)
    }
}

/**
 * Throws ClassCastException unless the application object is a BraroTixApp.
 */
val Context.appContainer: AppContainer
    get() = (applicationContext as BraroTixApp).container
