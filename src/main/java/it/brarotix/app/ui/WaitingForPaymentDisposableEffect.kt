/*
 * Undoes the effect's lifecycle registration by removing the observer from the owner's lifecycle
 * when disposed, so the observer gets no further events.
 */
package it.brarotix.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class WaitingForPaymentDisposableEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
