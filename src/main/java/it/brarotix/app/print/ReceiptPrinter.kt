/*
 * Prints receipts by building ESC/POS bytes through EscPos and writing them straight to a device
 * file. Both public functions build the full payload first, then hand it to write, which does the
 * blocking I/O on the IO dispatcher and returns any exception as a failed Result.
 */
package it.brarotix.app.print

import android.content.Context
import it.brarotix.app.data.CustomerWithDetails
import it.brarotix.app.data.OrderRecord
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends ESC/POS payloads to the thermal printer by writing the raw bytes
 * to the given device path.
 */
object ReceiptPrinter {

    suspend fun printCustomer(
        ctx: Context,
        details: CustomerWithDetails,
        orders: List<OrderRecord>,
        devicePath: String,
        paperWidthMm: Int
    ): Result<Unit> {
        // The whole receipt is built in memory before the device is opened.
        val bytes = EscPos.buildCustomerReceipt(ctx, details, paperWidthMm, orders)
        return write(devicePath, bytes)
    }

    suspend fun testPrint(
        ctx: Context,
        devicePath: String,
        paperWidthMm: Int
    ): Result<Unit> {
        val bytes = EscPos.buildTestReceipt(ctx, paperWidthMm)
        return write(devicePath, bytes)
    }

    private suspend fun write(path: String, bytes: ByteArray): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Open, write and flush errors become a failed Result instead of being thrown.
            runCatching {
                // use closes the stream even when write or flush fails.
                FileOutputStream(File(path)).use { fos ->
                    fos.write(bytes)
                    fos.flush()
                }
            }
        }
}
