package it.brarotix.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.brarotix.app.R
import it.brarotix.app.data.CustomerRepository
import it.brarotix.app.data.CustomerWithDetails
import it.brarotix.app.data.PhoneNumbers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Gestione della rubrica: elenco con ricerca, import/export CSV, backup e ripristino JSON.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GestioneScreen(
    repo: CustomerRepository,
    onEditCustomer: (Long) -> Unit,
    onAddCustomer: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    // The list follows the search; the exports take the whole book, whatever the search shows.
    val items = remember(query.value) { repo.customers(query.value) }.collectAsStateWithLifecycle(emptyList())
    val allItems = remember { repo.customers("") }.collectAsStateWithLifecycle(emptyList())
    val message = remember { mutableStateOf<String?>(null) }
    val showRestoreConfirm = remember { mutableStateOf(false) }

    // Each launcher's result runs its task in the screen's scope; a cancelled pick (null) does nothing.
    val csvImport = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { csvImportMessageTask(context, it, repo, message) } }
    }
    val csvExport = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        uri?.let { scope.launch { csvExportMessageTask(context, it, allItems, message) } }
    }
    val backupExport = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let { scope.launch { backupExportAndReport(context, it, allItems, message) } }
    }
    val jsonRestore = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { jsonRestoreMessageTask(context, it, repo, message) } }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text(stringResource(R.string.gestione_title)) }, navigationIcon = { BackIcon(onBack) })
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onAddCustomer) {
                Icon(Icons.Rounded.PersonAdd, contentDescription = stringResource(R.string.add_customer))
            }
        },
    ) { padding ->
        GestioneScreenContent(padding, query, items, onEditCustomer, csvImport, csvExport, backupExport, showRestoreConfirm, message)
    }

    // The restore replaces the whole book, so it asks before the file is picked.
    if (showRestoreConfirm.value) {
        AlertDialog(
            onDismissRequest = { showRestoreConfirm.value = false },
            title = { Text(stringResource(R.string.restore_confirm_title)) },
            text = { Text(stringResource(R.string.restore_confirm_text)) },
            confirmButton = {
                TextButton(onClick = {
                    showRestoreConfirm.value = false
                    jsonRestore.launch("application/json")
                }) { Text(stringResource(R.string.restore)) }
            },
            dismissButton = {
                TextButton(onClick = { showRestoreConfirm.value = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/** File name with today's date, e.g. clienti_2025-01-31.csv. */
private fun datedName(prefix: String, ext: String): String =
    "${prefix}_${SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).format(Date())}.$ext"

@Composable
internal fun GestioneScreenButtons(
    csvImport: ManagedActivityResultLauncher<String, Uri?>,
    csvExport: ManagedActivityResultLauncher<String, Uri?>,
    backupExport: ManagedActivityResultLauncher<String, Uri?>,
    showRestoreConfirm: MutableState<Boolean>,
) {
    // The import picker asks for text files, which covers text/csv and its variants.
    OutlinedButton(onClick = { csvImport.launch("text/*") }) { Text(stringResource(R.string.import_csv)) }
    OutlinedButton(onClick = { csvExport.launch(datedName("clienti", "csv")) }) { Text(stringResource(R.string.export_csv)) }
    OutlinedButton(onClick = { backupExport.launch(datedName("backup_clienti", "json")) }) { Text(stringResource(R.string.backup_json)) }
    OutlinedButton(onClick = { showRestoreConfirm.value = true }) { Text(stringResource(R.string.restore_json)) }
}

@Composable
internal fun GestioneScreenItem(list: List<CustomerWithDetails>, onEditCustomer: (Long) -> Unit, idx: Int) {
    val c = list[idx]
    // Number and place share the second line; missing parts are left out.
    val details = listOfNotNull(
        c.phones.firstOrNull()?.let { PhoneNumbers.pretty(it.e164) },
        c.customer.city,
    ).joinToString(" · ")
    ListItem(
        headlineContent = { Text(c.customer.fullName) },
        supportingContent = { Text(details) },
        modifier = Modifier.clickable { onEditCustomer(c.customer.id) },
    )
}
