/*
 * Runs the CSV import on IO and maps its outcome to one message in the shared state.
 */
package it.brarotix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import it.brarotix.app.R
import it.brarotix.app.data.CustomerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Esegue l'import (su IO) e mostra l'esito: errore, importati/saltati, o non leggibile.
 */
internal suspend fun csvImportMessageTask(
    context: Context,
    uri: Uri,
    repository: CustomerRepository,
    message: MutableState<String?>,
) {
    val result = withContext(Dispatchers.IO) { csvImportRead(context, uri, repository) }
    // Null, meaning the stream could not be opened, is checked first; then the importer's own
    // error text is shown as is; otherwise both counts fill the template.
    message.value = when {
        result == null -> context.getString(R.string.import_cannot_read)
        result.error != null -> result.error
        else -> context.getString(R.string.import_result, result.imported, result.skipped)
    }
}
