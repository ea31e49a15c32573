package it.brarotix.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import it.brarotix.app.R
import it.brarotix.app.license.IdSignIn
import it.brarotix.app.license.LicenseStatus
import it.brarotix.app.license.OnlineLicence

/**
 * Shown while the licence is not Active: the status in words and the ID sign-in form. The signed-in
 * account is sent to the licence server; when it has no licence yet, the screen waits for the
 * payment and signs in again each time the app comes back to the front.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun IdSignInScreen(manager: OnlineLicence, status: LicenseStatus, onStatusChanged: (LicenseStatus) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val attempt = remember { mutableIntStateOf(0) }
    // Counted across attempts: the client gives up at the sixth expired form.
    val expiredPages = remember { mutableIntStateOf(0) }
    // The client reports problems in words only, so "no licence yet" is told by its words.
    val waiting = problem.value == OnlineLicence.Problem.NO_LICENCE.wordsFor(context)

    // A new attempt starts without the old problem (and so ends the waiting).
    LaunchedEffect(attempt.intValue) { problem.value = null }

    if (waiting) {
        val owner = LocalLifecycleOwner.current
        DisposableEffect(owner) {
            // Adding the observer replays ON_RESUME at once; only a return after leaving counts.
            var away = false
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) away = true
                // OnlineLicence keeps nothing of an account without a licence, so checking again
                // is a new sign-in, which asks the licence server anew.
                if (event == Lifecycle.Event.ON_RESUME && away) attempt.intValue++
            }
            owner.lifecycle.addObserver(observer)
            WaitingForPaymentDisposableEffect(owner, observer)
        }
    }

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.app_full_name), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Text(statusMessage(status, context))
            Text(stringResource(R.string.id_sign_in), style = MaterialTheme.typography.bodySmall)
            if (working.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            problem.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium) }
            if (waiting) Text(stringResource(R.string.waiting_for_payment))

            // Each attempt (the client bumps the counter) gets a new IdSignIn and a new WebView.
            key(attempt.intValue) {
                val flow = remember { IdSignIn() }
                val gone = remember { BooleanArray(1) }
                val answered = remember { BooleanArray(1) }
                val view = remember { mutableStateOf<WebView?>(null) }
                DisposableEffect(Unit) { SignInFormDisposableEffect(gone, view) }
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            settings.javaScriptEnabled = true
                            webViewClient = SignInFormWebViewClient(
                                gone, answered, scope, working, flow, manager, onStatusChanged,
                                context, problem, attempt, ctx, expiredPages,
                            )
                            view.value = this
                            loadUrl(flow.startAddress)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().weight(1f),
                )
            }
        }
    }
}

fun IdSignIn.Why.wordsFor(context: Context): String = context.getString(
    when (this) {
        IdSignIn.Why.UNREACHABLE -> R.string.id_unreachable
        IdSignIn.Why.COULD_NOT_FINISH -> R.string.id_could_not_finish
    },
)

fun OnlineLicence.Problem.wordsFor(context: Context): String = context.getString(
    when (this) {
        OnlineLicence.Problem.NO_LICENCE -> R.string.lic_no_licence
        OnlineLicence.Problem.FULL -> R.string.lic_full
        OnlineLicence.Problem.BAD_DEVICE -> R.string.lic_bad_device
        OnlineLicence.Problem.TOO_MANY -> R.string.lic_too_many
        OnlineLicence.Problem.UNAVAILABLE -> R.string.lic_unavailable
        OnlineLicence.Problem.NETWORK -> R.string.lic_network
        OnlineLicence.Problem.KEY_REJECTED -> R.string.lic_key_rejected
        OnlineLicence.Problem.TOKEN -> R.string.lic_token
    },
)
