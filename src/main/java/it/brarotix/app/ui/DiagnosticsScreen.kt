/*
 * Builds the diagnostics screen in Compose from the modem status in the app container and the
 * DiagLog entries, both collected as lifecycle-aware state so the screen recomposes when either
 * emits. The mode buttons send caller-ID AT commands through sendMode, which logs a message
 * instead of sending when the container has no modem. A typed number goes to simulate, which
 * passes it to Demo with the current time. shareLog sends a text snapshot of the log through the
 * system share chooser. All launched work runs in the composition's coroutine scope, which is
 * cancelled when the screen leaves composition.
 */
package it.brarotix.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.brarotix.app.AppContainer
import it.brarotix.app.R
import it.brarotix.app.appContainer
import it.brarotix.app.data.CustomerRepository
import it.brarotix.app.demo.Demo
import it.brarotix.app.diag.DiagLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Schermata di diagnostica: stato del modem, modalità caller ID, simulazione di una chiamata
 * in arrivo e log in tempo reale.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun DiagnosticsScreen(repository: CustomerRepository, onBack: () -> Unit) {
    val context = LocalContext.current
    // The container lookup is remembered, so it runs once when the screen enters composition
    // rather than on every recomposition.
    val container = remember { context.appContainer }
    val scope = rememberCoroutineScope()
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value.
    val entries by DiagLog.flow.collectAsStateWithLifecycle()
    val status by container.modemStatus.collectAsStateWithLifecycle()
    // Holds the text field contents; it survives recomposition but resets when the screen leaves
    // composition.
    var simNumber by remember { mutableStateOf("") }
    // Null hides the result line; a non-null value is the last message reported by an action
    // button.
    var simResult by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text(stringResource(R.string.diagnostics_title)) }, navigationIcon = { BackIcon(onBack) })
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Card {
                StatusContent(status)
            }

            Text(stringResource(R.string.caller_id_mode), style = MaterialTheme.typography.labelMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ModeButtons(container, context, scope)
            }

            Text(stringResource(R.string.test_simulate), style = MaterialTheme.typography.labelMedium)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = simNumber,
                    onValueChange = { simNumber = it },
                    label = { Text(stringResource(R.string.field_incoming_call)) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // Blank or whitespace-only input is ignored, so no coroutine is launched and
                // nothing is simulated.
                OutlinedButton(onClick = {
                    if (simNumber.isNotBlank()) scope.launch { simulate(container, simNumber) }
                }) { Text(stringResource(R.string.send_caller_id)) }
            }

            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The callback stores each reported message in simResult, which replaces any
                // earlier message shown below.
                DiagnosticsActionButtons(context, scope, repository) { simResult = it }
            }
            simResult?.let { result ->
                Text(result, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
            }

            // The count comes from entries.size, so the header updates with every log emission.
            Text(stringResource(R.string.realtime_log, entries.size), style = MaterialTheme.typography.labelMedium)
            // weight(1f) lets the log card take whatever height remains in the column after the
            // controls above it.
            Card(modifier = Modifier.fillMaxWidth().weight(1f)) {
                LogContent(entries)
            }
        }
    }
}

internal fun shareLog(context: Context) {
    // The log text is read by DiagLog.snapshot() when the intent is built, so entries added
    // afterwards are not included in the share.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_diagnostics_subject))
        putExtra(Intent.EXTRA_TEXT, DiagLog.snapshot())
    }
    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_diagnostics_chooser)))
}

/**
 * Multiple commands can be passed as varargs; ModeButtons passes one per click.
 */
internal fun sendMode(container: AppContainer, context: Context, scope: CoroutineScope, vararg cmds: String) {
    // The modem is read once, so the launched coroutine keeps using this instance even if the
    // container's value changes later.
    val modem = container.modem
    // When no modem is available, the message is written to DiagLog and the function returns
    // without sending anything.
    if (modem == null) {
        DiagLog.add(context.getString(R.string.modem_not_ready))
        return
    }
    // Commands are sent in argument order, with a 200 ms pause after each one, including the last.
    // For example, two commands take at least 400 ms.
    scope.launch { cmds.forEach { modem.send(it); delay(200) } }
}

/** The modem status text, inside the status card. */
@Composable
internal fun StatusContent(status: String) {
    Text(status, Modifier.padding(16.dp), style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
}

/** Caller-ID modes, in the form of ModemReader.INIT_COMMANDS' AT+VCID=1 (formatted). */
@Composable
internal fun ModeButtons(container: AppContainer, context: Context, scope: CoroutineScope) {
    // Each pair links a label resource to one AT+VCID value, and each button sends exactly that
    // single command.
    listOf(
        R.string.cid_formatted to "AT+VCID=1",
        R.string.cid_unformatted to "AT+VCID=2",
        R.string.cid_off to "AT+VCID=0",
    ).forEach { (label, cmd) ->
        OutlinedButton(onClick = { sendMode(container, context, scope, cmd) }) { Text(stringResource(label)) }
    }
}

/** An incoming call from [number], as if the modem had reported it now. */
internal suspend fun simulate(container: AppContainer, number: String) =
    Demo.simulateNumber(container, number, System.currentTimeMillis())
