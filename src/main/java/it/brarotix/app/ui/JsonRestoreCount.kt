package it.brarotix.app.ui

import android.content.Context
import android.net.Uri
import it.brarotix.app.data.BackupManager
import it.brarotix.app.data.CustomerRepository

/**
 * Importa il backup JSON dal contenuto selezionato.
 * Restituisce il conteggio dell'import, o null se il file non è leggibile o l'import fallisce.
 */
internal suspend fun jsonRestoreCount(
    context: Context,
    uri: Uri,
    repository: CustomerRepository,
): Int? = runCatching {
    // The whole file is read into memory and decoded as UTF-8. Any failure, including a failed
    // import, collapses into null.
    context.contentResolver.openInputStream(uri)?.use { input ->
        BackupManager.importJson(input.readBytes().decodeToString(), repository)
    }
}.getOrNull()
