/*
 * Renders a printer settings panel whose controls read current values from two observed states and
 * write each change straight into AppSettings. Paper width is picked from two fixed options, so
 * the shown selection follows the external width state rather than local state. The device name
 * field keeps its own local text, seeded once from the device state. The connect button launches
 * sendTestPrint on the supplied coroutine scope.
 */
package it.brarotix.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import it.brarotix.app.R
import it.brarotix.app.prefs.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PrinterSettingsSection(
    private val settings: AppSettings,
    private val scope: CoroutineScope,
    private val context: Context,
    private val currentPaperWidth: State<Int>,
    private val currentPrinterDevice: State<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(stringResource(R.string.printer), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.printer_desc), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

            Text(stringResource(R.string.paper_width), style = MaterialTheme.typography.labelMedium)
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Both the whole row and the radio button call the same setter, so tapping the
                // label also selects that width.
                listOf(58 to R.string.paper_58, 80 to R.string.paper_80).forEach { (mm, labelRes) ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        modifier = Modifier.clickable { settings.setPaperWidthMm(mm) }.padding(vertical = 4.dp),
                    ) {
                        // Only an exact match selects, so a stored width other than 58 or 80
                        // leaves both options unselected.
                        RadioButton(
                            selected = currentPaperWidth.value == mm,
                            onClick = { settings.setPaperWidthMm(mm) },
                        )
                        Text(stringResource(labelRes), style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }

            // remember has no key, so the field is seeded from currentPrinterDevice only on first
            // composition; later changes to that state do not reach the field.
            val printerDevice = remember { mutableStateOf(currentPrinterDevice.value) }
            // Every keystroke is persisted, so typing "abc" saves "a", then "ab", then "abc".
            OutlinedTextField(
                value = printerDevice.value,
                onValueChange = { printerDevice.value = it; settings.setPrinterDevice(it) },
                label = { Text(stringResource(R.string.printer_device)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            // Each tap starts a separate coroutine in scope, so repeated taps can run several test
            // prints at once.
            OutlinedButton(
                onClick = { scope.launch { sendTestPrint(context, settings) } },
                content = { Text(stringResource(R.string.printer_connect)) },
            )
        }
    }
}
