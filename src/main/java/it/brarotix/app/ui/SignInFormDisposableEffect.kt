/*
 * Cleans up when the effect leaves composition: it sets the gone flag before stopping and
 * destroying any held WebView, so callbacks that check it do nothing.
 */
package it.brarotix.app.ui

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class SignInFormDisposableEffect(
    private val gone: BooleanArray,
    private val viewState: MutableState<WebView?>,
) : DisposableEffectResult {

    override fun dispose() {
        gone[0] = true
        viewState.value?.let {
            it.stopLoading()
            it.destroy()
        }
    }
}
