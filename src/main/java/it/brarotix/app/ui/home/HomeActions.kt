package it.brarotix.app.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import it.brarotix.app.R

/** The add button (only when [onNewCustomer] is given) and the settings button of a home's header. */
@Composable
internal fun HomeActions(onOpenSettings: () -> Unit, onNewCustomer: (() -> Unit)?) {
    if (onNewCustomer != null) {
        IconButton(onClick = onNewCustomer) { Icon(Icons.Filled.PersonAdd, stringResource(R.string.new_customer)) }
    }
    IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.Settings, stringResource(R.string.settings)) }
}
