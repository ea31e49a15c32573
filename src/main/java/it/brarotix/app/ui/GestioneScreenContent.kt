/*
 * Lays out the management screen: a wrapping row of action buttons, an optional status message, a
 * search field and a scrolling customer list. All state is hoisted. The caller owns the query, the
 * list, the message and the restore-confirmation flag, and the launchers are handed down to the
 * buttons. This code only displays items as given, so any narrowing of the list by query happens
 * in the caller.
 */
package it.brarotix.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.brarotix.app.data.CustomerWithDetails

/**
 * FlowRow belongs to the experimental foundation layout API, hence the opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun GestioneScreenContent(
    padding: PaddingValues,
    query: MutableState<String>,
    items: State<List<CustomerWithDetails>>,
    onEditCustomer: (Long) -> Unit,
    csvImport: ManagedActivityResultLauncher<String, Uri?>,
    csvExport: ManagedActivityResultLauncher<String, Uri?>,
    backupExport: ManagedActivityResultLauncher<String, Uri?>,
    showRestoreConfirm: MutableState<Boolean>,
    message: MutableState<String?>
) {
    // imePadding keeps the search field and the list above the on-screen keyboard once the outer
    // padding is applied.
    Column(
        Modifier
            .padding(padding)
            .fillMaxSize()
            .imePadding()
    ) {
        // The buttons wrap onto further lines when they don't fit the width, with 8 dp between
        // them horizontally.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            GestioneScreenButtons(csvImport, csvExport, backupExport, showRestoreConfirm)
        }
        // Shown only while message is non-null; nothing here clears it, so it stays until the
        // caller replaces it.
        message.value?.let {
            Text(it, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
        }
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            label = { Text("Cerca") },
            singleLine = true
        )
        LazyColumn(Modifier.fillMaxSize()) {
            // The list is read once so keys and content refer to the same snapshot
            val list = items.value
            // Keying rows by customer id keeps each row's state with its customer when the list
            // changes; ids must be unique within the list, or LazyColumn throws.
            items(count = list.size, key = { i -> list[i].customer.id }) { idx ->
                GestioneScreenItem(list, onEditCustomer, idx)
            }
        }
    }
}
