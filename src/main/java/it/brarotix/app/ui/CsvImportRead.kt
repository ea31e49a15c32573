package it.brarotix.app.ui

import android.content.Context
import android.net.Uri
import it.brarotix.app.data.CsvImporter
import it.brarotix.app.data.CustomerRepository

/**
 * Importa il CSV dal contenuto selezionato; null se il contenuto non si può aprire.
 */
internal suspend fun csvImportRead(
    context: Context,
    uri: Uri,
    repository: CustomerRepository,
): CsvImporter.Result? {
    // Exceptions thrown while opening or importing are not caught here. Null comes only when the
    // resolver returns no stream.
    val input = context.contentResolver.openInputStream(uri) ?: return null
    return input.use { CsvImporter.import(it, repository) }
}
