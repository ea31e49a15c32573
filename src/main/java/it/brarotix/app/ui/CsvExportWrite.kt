package it.brarotix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.State
import it.brarotix.app.data.BackupManager
import it.brarotix.app.data.CustomerWithDetails

/**
 * Esporta i clienti attuali: scrive il CSV generato sul contenuto selezionato.
 * Restituisce true se non si sono verificati errori.
 */
internal suspend fun csvExportWrite(
    context: Context,
    uri: Uri,
    allItems: State<List<CustomerWithDetails>>,
): Boolean = runCatching {
    // Any exception while opening or writing, or no stream for the destination, turns into false.
    // The whole CSV is built in memory first, and use closes the stream even when the write throws.
    requireNotNull(context.contentResolver.openOutputStream(uri)).use { out ->
        out.write(
            BackupManager.exportCsv(allItems.value)
                .toByteArray(Charsets.UTF_8)
        )
    }
}.isSuccess
