/*
 * Writes the current customer list as a JSON backup to a location the user chose, then reports the
 * outcome through a shared message state. The write runs on the IO dispatcher, and the message is
 * set after that work returns.
 */
package it.brarotix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import it.brarotix.app.R
import it.brarotix.app.data.BackupManager
import it.brarotix.app.data.CustomerWithDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun backupExportAndReport(
    context: Context,
    uri: Uri,
    allItems: State<List<CustomerWithDetails>>,
    message: MutableState<String?>
) {
    // ok is true only if the stream opened and the whole JSON was written; use closes the stream
    // on success and on failure.
    val ok = withContext(Dispatchers.IO) {
        // Any exception, or no stream for the location, becomes the failure message instead of
        // reaching the caller.
        runCatching {
            // allItems.value is read inside the IO block, so the backup holds the list as it
            // stands when the write begins.
            requireNotNull(context.contentResolver.openOutputStream(uri)).use { os ->
                val json = BackupManager.exportJson(allItems.value)
                os.write(json.toByteArray(Charsets.UTF_8))
            }
        }.isSuccess
    }
    // Runs on the caller's dispatcher after withContext returns, so the message state is written
    // off the IO thread.
    message.value = context.getString(
        if (ok) R.string.backup_exported else R.string.backup_export_failed
    )
}
