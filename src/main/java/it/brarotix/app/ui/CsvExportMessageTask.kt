/*
 * Runs the CSV export away from the caller's thread and turns its true or false result into a
 * user-facing message.
 */
package it.brarotix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import it.brarotix.app.R
import it.brarotix.app.data.CustomerWithDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Esegue l'export (su IO) e mostra il messaggio di esito.
 */
internal suspend fun csvExportMessageTask(
    context: Context,
    uri: Uri,
    allItems: State<List<CustomerWithDetails>>,
    message: MutableState<String?>,
) {
    // withContext resumes on the caller's dispatcher, so the message state is written there rather
    // than on IO.
    val ok = withContext(Dispatchers.IO) { csvExportWrite(context, uri, allItems) }
    message.value =
        context.getString(if (ok) R.string.backup_exported else R.string.backup_export_failed)
}
