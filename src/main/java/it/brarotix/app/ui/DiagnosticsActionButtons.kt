package it.brarotix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import it.brarotix.app.data.CustomerRepository
import it.brarotix.app.diag.DiagLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Only callable inside a FlowRow, which wraps the buttons as width runs out.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.DiagnosticsActionButtons(
	context: Context,
	scope: CoroutineScope,
	repository: CustomerRepository,
	message: MutableState<String>,
) {
	OutlinedButton(onClick = { shareLog(context) }) {
		Text("Condividi log")
	}
	OutlinedButton(onClick = { DiagLog.clear() }) {
		Text("Pulisci")
	}
	// The suspend actions run in the caller's scope; outcomes are reported back through message.
	OutlinedButton(onClick = {
		scope.launch { runDiagnosticsAction3(repository, context, message) }
	}) {
		Text("Verifica re-login")
	}
	OutlinedButton(onClick = {
		scope.launch { runDiagnosticsAction4(repository, context, message) }
	}) {
		Text("Condividi snapshot Firestore")
	}
}
