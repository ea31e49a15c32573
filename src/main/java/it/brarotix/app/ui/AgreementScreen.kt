/*
 * Shows the licence agreement text above two equal buttons, calling onDecline or onAccept; the
 * screen keeps no state and leaves both outcomes to its caller.
 */
package it.brarotix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import it.brarotix.app.R
import it.brarotix.app.legal.LegalText

/** The licence agreement, with the two buttons its text names: RIFIUTO and ACCETTO. */
@Composable
fun AgreementScreen(onAccept: () -> Unit, onDecline: () -> Unit) {
    // Surface gives the full-screen theme background behind the text.
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(16.dp)) {
            // The text scrolls in the space the buttons leave, so both stay in view.
            Text(LegalText.AGREEMENT, Modifier.weight(1f).verticalScroll(rememberScrollState()))
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Both buttons take weight 1, so each gets half the row after the 12dp gap;
                // decline is outlined and accept filled.
                OutlinedButton(onClick = onDecline, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.agreement_decline)) }
                // Accept sits at the row's end, after decline.
                Button(onClick = onAccept, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.agreement_accept)) }
            }
        }
    }
}
