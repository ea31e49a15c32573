/*
 * Adds three outlined buttons to a flow row: one shares the diagnostic log, one clears DiagLog,
 * and one loads demo data into the repository and reports the outcome.
 */
package it.brarotix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import it.brarotix.app.R
import it.brarotix.app.data.CustomerRepository
import it.brarotix.app.demo.Demo
import it.brarotix.app.diag.DiagLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.DiagnosticsActionButtons(
	context: Context,
	scope: CoroutineScope,
	repository: CustomerRepository,
	message: (String) -> Unit,
) {
	OutlinedButton(onClick = { shareLog(context) }) {
		Text("Condividi log")
	}
	OutlinedButton(onClick = { DiagLog.clear() }) {
		Text("Pulisci")
	}
	// The suspend action runs in the caller's scope; its outcome is reported back through message.
	OutlinedButton(onClick = {
		scope.launch {
			// Any exception from Demo.load is caught and only sets loaded to false; the current
			// time in milliseconds is its second argument.
			val loaded = runCatching { Demo.load(repository, System.currentTimeMillis()) }.isSuccess
			// context.getString is needed here because stringResource works only during
			// composition, not inside this coroutine.
			message(context.getString(if (loaded) R.string.demo_loaded else R.string.demo_load_failed))
		}
	}) {
		Text(stringResource(R.string.load_demo))
	}
}
