/*
 * Sends every navigation and page-start callback through guard, which decides whether the WebView
 * loads a page. Two one-element flag arrays are shared with the caller. Once gone[0] is true,
 * callbacks stop acting. answered[0] ensures a sign-in answer is handled only once. Results reach
 * the UI only through the passed-in states: working, problem, attempt and expiredPages.
 */
package it.brarotix.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import it.brarotix.app.license.IdSignIn
import it.brarotix.app.license.LicenseStatus
import it.brarotix.app.license.OnlineLicence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the sign-in form inside the WebView, hands the answer page to [IdSignIn]
 * and opens any other https link outside the app.
 */
class SignInFormWebViewClient internal constructor(
    private val gone: BooleanArray,
    private val answered: BooleanArray,
    private val scope: CoroutineScope,
    private val working: MutableState<Boolean>,
    private val flow: IdSignIn,
    private val onlineLicence: OnlineLicence,
    private val onChanged: (LicenseStatus) -> Unit,
    private val context: Context,
    private val problem: MutableState<String?>,
    private val attempt: MutableIntState,
    private val ctx: Context,
    private val expiredPages: MutableIntState,
) : WebViewClient() {

    /**
     * Returns true to block the WebView's own load and false to let it proceed. Answer addresses
     * are handled here, form addresses stay in the view, and everything else is blocked.
     */
    private fun guard(address: String): Boolean {
        if (gone[0]) return true
        if (IdSignIn.isOurAnswer(address)) {
            // Both shouldOverrideUrlLoading and onPageStarted can report the same answer, so a
            // second report is swallowed.
            if (answered[0]) return true
            answered[0] = true
            working.value = true
            scope.launch {
                when (val answer = flow.arrived(address)) {
                    is IdSignIn.Answer.Signed -> {
                        when (val r = onlineLicence.activateWithId(answer.idToken, answer.name)) {
                            is OnlineLicence.SignInResult.Ok -> onChanged(r.status)
                            is OnlineLicence.SignInResult.Failed -> {
                                problem.value = r.problem.wordsFor(context)
                            }
                        }
                    }

                    // A cancel bumps attempt and returns early, which skips the shared reset
                    // below.
                    IdSignIn.Answer.Cancelled -> {
                        attempt.intValue = attempt.intValue + 1
                        working.value = false
                        return@launch
                    }

                    is IdSignIn.Answer.Problem -> {
                        problem.value = answer.why.wordsFor(context)
                        working.value = false
                        return@launch
                    }
                }
                // Reached after a Signed answer, whether activation gave Ok or Failed, so the busy
                // state always ends.
                working.value = false
            }
            return true
        }
        if (IdSignIn.staysOnForm(address)) {
            return false
        }
        // Only https links are handed to an outside activity. If no activity starts, the throwable
        // is ignored and the load is still blocked.
        if (address.startsWith("https://")) {
            try {
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(address))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (_: Throwable) {
            }
        }
        return true
    }

    @Deprecated("Android 5 and 6 call this one")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = guard(url)

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        guard(request.url.toString())

    /**
     * This catches an answer address that arrives without passing through
     * shouldOverrideUrlLoading; the answered flag keeps it from being handled twice.
     */
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        if (IdSignIn.isOurAnswer(url)) {
            view.stopLoading()
            guard(url)
        }
    }

    @Deprecated("Android 5 calls this one")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String) {
        if (gone[0] || answered[0]) return
        Log.w("IdSignIn", "form failed: $errorCode $description")
        // This overload has no frame information, so only a failure of the page currently shown
        // counts.
        if (failingUrl == view.url && !IdSignIn.isOurAnswer(failingUrl)) {
            problem.value = IdSignIn.Why.UNREACHABLE.wordsFor(context)
        }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (gone[0] || answered[0] || !request.isForMainFrame) return
        Log.w("IdSignIn", "form failed: ${error.errorCode} ${error.description}")
        if (!IdSignIn.isOurAnswer(request.url.toString())) {
            problem.value = IdSignIn.Why.UNREACHABLE.wordsFor(context)
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        if (gone[0]) return
        // The script yields the JSON text true or false, and only true counts as an expired page.
        view.evaluateJavascript("!!document.querySelector('[data-page=\"flow-expired\"]')") { present ->
            if (present != "true") return@evaluateJavascript
            expiredPages.intValue = expiredPages.intValue + 1
            // The counter is never reset here, so the first five expired pages each start a new
            // attempt, and the sixth, with a count of 6, sets a problem instead.
            if (expiredPages.intValue > 5) {
                problem.value = IdSignIn.Why.COULD_NOT_FINISH.wordsFor(context)
            } else {
                attempt.intValue = attempt.intValue + 1
            }
        }
    }
}
