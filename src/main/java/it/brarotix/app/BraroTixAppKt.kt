@file:JvmName("BraroTixAppKt")

package it.brarotix.app

import android.content.Context

/**
 * Throws ClassCastException unless the application object is a BraroTixApp.
 */
val Context.appContainer: AppContainer
    get() = (applicationContext as BraroTixApp).container
