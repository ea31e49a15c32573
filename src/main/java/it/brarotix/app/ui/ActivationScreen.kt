/*
 * Shows a license activation screen that takes a key either typed into a text field or read from a
 * scanned QR code, and passes it to LicenseManager.activate. Each result goes through apply, which
 * sets the on-screen message via statusMessage and calls onActivated only when the status is
 * Active. The screen also shows the device code from the license manager, with each dash spaced
 * out by DeviceCode. The key text and the last message are Compose state, so each change redraws
 * the screen.
 */
package it.brarotix.app.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import it.brarotix.app.R
import it.brarotix.app.license.LicenseManager
import it.brarotix.app.license.LicenseStatus

/** Full-screen activation: paste key OR scan its QR; shows the ID terminale to send. */
@Composable
fun ActivationScreen(licenseManager: LicenseManager, onActivated: (LicenseStatus) -> Unit) {
    val context = LocalContext.current
    // Holds the key text, set either by typing or by a successful scan, so the Activate button
    // always sends whatever the field currently shows.
    var keyInput by remember { mutableStateOf("") }
    // Stays null until the first activation attempt, so no message line is drawn before then;
    // after that it holds the text for the latest result.
    var message by remember { mutableStateOf<String?>(null) }
    // Read once on first composition and reused across recompositions, so the code shown cannot
    // change while this screen stays composed.
    val deviceCode = remember { licenseManager.deviceCode }

    // Every attempt updates the message, whatever its outcome, but only an Active status reaches
    // onActivated; any other status leaves the user on this screen to try again.
    fun apply(status: LicenseStatus) {
        message = statusMessage(status, context)
        if (status is LicenseStatus.Active) onActivated(status)
    }

    // A null contents result, as when the scanner is closed without a read, returns early and
    // leaves both the field and the message unchanged. Otherwise the scanned text replaces the
    // field and activation runs at once, with no press of Activate.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val raw = result.contents ?: return@rememberLauncherForActivityResult
        keyInput = raw
        apply(licenseManager.activate(raw))
    }

    Surface(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.app_full_name), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            Text(stringResource(R.string.activate_license), style = MaterialTheme.typography.titleMedium)

            Card {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.device_code_label))
                    DeviceCode(deviceCode)
                    Text(stringResource(R.string.send_to_support), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                }
            }

            OutlinedTextField(
                value = keyInput,
                onValueChange = { keyInput = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.paste_key)) },
                minLines = 2,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Sends keyInput exactly as it stands; nothing here trims it or checks it for
                // blanks before activate.
                Button(onClick = { apply(licenseManager.activate(keyInput)) }) { Text(stringResource(R.string.activate)) }
                // Starts the scanner with the beep off, the prompt taken from resources, and the
                // orientation not locked.
                OutlinedButton(onClick = {
                    scanLauncher.launch(ScanOptions().setBeepEnabled(false).setPrompt(context.getString(R.string.scan_prompt)).setOrientationLocked(false))
                }) { Text(stringResource(R.string.scan_qr)) }
            }

            // Drawn only once message is non-null, and in the error colour whatever the status
            // was.
            message?.let { Text(it, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium) }
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.trial_line), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** The device code in large spaced monospace, easy to read out over the phone. */
@Composable
private fun DeviceCode(code: String) {
    // Each dash gets a space on both sides, so "AB12-CD34" is shown as "AB12 - CD34".
    Text(
        code.replace("-", " - "),
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge,
        textAlign = TextAlign.Center,
    )
}

/**
 * Maps each status case to one string resource, with no else branch. Only Stopped passes an
 * argument, status.on, into the act_stopped format string.
 */
internal fun statusMessage(status: LicenseStatus, ctx: Context): String = when (status) {
    is LicenseStatus.Active -> ctx.getString(R.string.act_activated)
    is LicenseStatus.Expired -> ctx.getString(R.string.act_expired)
    is LicenseStatus.WrongDevice -> ctx.getString(R.string.act_wrong_device)
    is LicenseStatus.ClockTampered -> ctx.getString(R.string.act_clock)
    is LicenseStatus.InvalidKey -> ctx.getString(R.string.act_invalid)
    is LicenseStatus.None -> ctx.getString(R.string.act_none)
    is LicenseStatus.Stopped -> ctx.getString(R.string.act_stopped, status.on)
}
