/*
 * Shows a settings block where the user picks one call style from a radio list, with a title, a
 * description and one row per CallStyle entry. The current choice is read from the passed State,
 * and every change goes through settings.setCallStyle. The composable holds no selection of its
 * own, so the marked radio button moves only when currentCallStyle's value changes.
 */
package it.brarotix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import it.brarotix.app.R
import it.brarotix.app.prefs.AppSettings
import it.brarotix.app.ui.style.CallStyle

@Composable
fun ColumnScope.CallStyleSection(settings: AppSettings, currentCallStyle: State<CallStyle>) {
    Column(modifier = Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.call_style), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(R.string.call_style_desc),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Rows follow the enum's declaration order, so a new CallStyle entry adds a row by itself,
        // as long as callStyleNameRes gives it a string.
        for (style in CallStyle.entries) {
            // The whole row and the radio button both call setCallStyle, so tapping the label also
            // selects the style. Tapping the style that is already chosen sets the same value
            // again.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { settings.setCallStyle(style) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // weight(1f) lets the label take the spare width, which pushes the radio button to
                // the right edge.
                Text(stringResource(callStyleNameRes(style)), style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                RadioButton(selected = currentCallStyle.value == style, onClick = { settings.setCallStyle(style) })
            }
        }
    }

}
