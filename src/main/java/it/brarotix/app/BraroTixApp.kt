package it.brarotix.app

import android.app.Application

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
