package it.brarotix.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import it.brarotix.app.R
import it.brarotix.app.data.CustomerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Esegue il restore (su IO) e mostra l'esito: ripristino riuscito (con conteggio) o fallito.
 */
internal suspend fun jsonRestoreMessageTask(
    context: Context,
    uri: Uri,
    repository: CustomerRepository,
    message: MutableState<String?>,
) {
    // A null count cannot tell an unreadable file from a failed import. Both show the same failure
    // string, and the count appears only on success.
    val count = withContext(Dispatchers.IO) { jsonRestoreCount(context, uri, repository) }
    message.value =
        count?.let { context.getString(R.string.restore_ok, it) }
            ?: context.getString(R.string.restore_failed)
}
