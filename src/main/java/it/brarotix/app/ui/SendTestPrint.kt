/*
 * Sends a test receipt with the printer device and paper width currently held in settings, then
 * shows the outcome in a long toast.
 */
package it.brarotix.app.ui

import android.content.Context
import android.widget.Toast
import it.brarotix.app.R
import it.brarotix.app.prefs.AppSettings
import it.brarotix.app.print.ReceiptPrinter

/** Invia una ricevuta di prova e mostra l'esito in toast. */
internal suspend fun sendTestPrint(context: Context, settings: AppSettings) {
    val result = ReceiptPrinter.testPrint(context, settings.printerDevice.value, settings.paperWidthMm.value)
    // On failure the message falls back to the exception's simple class name when it has no
    // message.
    val msg = result.fold(
        onSuccess = { context.getString(R.string.print_sent) },
        onFailure = { context.getString(R.string.print_failed, it.message ?: it.javaClass.simpleName) },
    )
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}
