package it.brarotix.app.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager

import it.brarotix.app.diag.DiagLog

import kotlin.text.Charsets

/**
 * Pilota il modem seriale via USB host e ne legge i record di Caller ID.
 *
 * All'apertura invia in sequenza i comandi di [INIT_COMMANDS], con una pausa
 * tra un comando e il successivo.
 *
 * Gli errori di apertura vengono catturati e segnalati come [CallEvent.ModemError].
 *
 * Permesso USB: richiesto via BroadcastReceiver con PendingIntent FLAG_MUTABLE (API 31+).
 */
class ModemReader(
    context: Context,
    private val onEvent: (CallEvent) -> Unit,
) : SerialInputOutputManager.Listener {

    private val appContext = context.applicationContext
    private val usbManager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager

    private var port: UsbSerialPort? = null
    private var ioManager: SerialInputOutputManager? = null
    private var permissionReceiver: BroadcastReceiver? = null

    private val lineBuffer = StringBuilder()
    /**
     * Written on the opening thread and the serial worker, and read from start()'s caller.
     */
    @Volatile private var opened = false

    /** Rileva driver compatibile e connette, chiedendo permesso USB se serve. */
    fun start() {
        // Returns early only after openAndListen has set up the port. Other calls probe again.
        if (opened) return
        val driver = UsbSerialProber.getDefaultProber()
            .findAllDrivers(usbManager).firstOrNull()
        if (driver == null) {
            onEvent(CallEvent.Disconnected)
            return
        }
        val device = driver.device
        if (usbManager.hasPermission(device)) {
            openAndListen()
        } else {
            requestPermission(device)
        }
    }

    private fun requestPermission(device: UsbDevice) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (intent.action != ACTION_USB_PERMISSION) return
                // Unregistered before acting, so each permission answer is handled once.
                unregisterPermissionReceiver()
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    openAndListen()
                } else {
                    onEvent(CallEvent.ModemError("Permesso USB negato"))
                }
            }
        }
        // A request still pending from an earlier start() gives way to this one.
        unregisterPermissionReceiver()
        permissionReceiver = receiver
        // RECEIVER_NOT_EXPORTED plus setPackage below keep the broadcast inside this app.
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            IntentFilter(ACTION_USB_PERMISSION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // PendingIntent mutabile (FLAG_MUTABLE) su Android 12+.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            // API 31+ requires an explicit mutability flag. Mutable lets the system add
            // EXTRA_PERMISSION_GRANTED to the intent.
            PendingIntent.FLAG_MUTABLE else 0
        val pending = PendingIntent.getBroadcast(
            appContext, 0,
            Intent(ACTION_USB_PERMISSION).setPackage(appContext.packageName),
            flags,
        )
        usbManager.requestPermission(device, pending)
    }

    private fun openAndListen() {
        // Thread dedicato: apertura e init (con pause tra i comandi) sono bloccanti.
        Thread {
            // Probes again instead of reusing start()'s driver, so a device removed meanwhile
            // reports Disconnected.
            val driver = UsbSerialProber.getDefaultProber()
                .findAllDrivers(usbManager).firstOrNull()
            if (driver == null) {
                onEvent(CallEvent.Disconnected)
                return@Thread
            }
            val connection = usbManager.openDevice(driver.device)
            if (connection == null) {
                onEvent(CallEvent.ModemError("Impossibile aprire il modem"))
                return@Thread
            }
            val p = driver.ports.firstOrNull()
            if (p == null) {
                onEvent(CallEvent.ModemError("Nessuna porta seriale sul modem"))
                return@Thread
            }
            try {
                p.open(connection)
                // port must be set before sendInit, because write() does nothing while port is
                // null, and before setParameters, so that stop() closes the open port if it fails.
                port = p
                // 115200 baud, 8 data bits, no parity, 1 stop bit.
                p.setParameters(BAUD_RATE, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
                ioManager = SerialInputOutputManager(p, this).also { it.start() }
                opened = true
                sendInit()
                // Sent only after all init commands and their pauses: 4 × 300 ms = 1200 ms.
                onEvent(CallEvent.ModemReady)
            } catch (e: Exception) {
                Log.e(TAG, "open failed", e)
                onEvent(CallEvent.ModemError(e.message ?: "Errore di apertura del modem"))
                // stop() releases whatever was assigned before the failure.
                stop()
            }
        }.start()
    }

    private fun sendInit() {
        for (cmd in INIT_COMMANDS) {
            write(cmd)
            Thread.sleep(COMMAND_GAP_MS)
        }
    }

    /** Invia un comando AT al modem. */
    fun send(command: String) = write(command)

    private fun write(command: String) {
        try {
            Log.d(TAG, "TX: $command")
            DiagLog.add("TX: $command")
            // Commands end with "\r". Write failures are only logged and produce no event.
            port?.write((command + "\r").toByteArray(Charsets.US_ASCII), WRITE_TIMEOUT_MS)
        } catch (e: Exception) {
            Log.w(TAG, "write '$command' failed", e)
        }
    }

    // Chiamato dal worker di SerialInputOutputManager. Bufferizza i caratteri fino a \r o \n.
    override fun onNewData(data: ByteArray) {
        // Non-ASCII bytes decode to replacement characters.
        val chunk = String(data, Charsets.US_ASCII)
        synchronized(lineBuffer) {
            for (ch in chunk) {
                when (ch) {
                    '\n', '\r' -> {
                        // "\r\n" yields one line, because the second terminator meets an empty
                        // buffer. Blank lines never reach the parser.
                        if (lineBuffer.isNotEmpty()) {
                            val line = lineBuffer.toString()
                            Log.d(TAG, "RX: $line")
                            DiagLog.add("RX: $line")
                            ModemParser.parseLine(line)?.let { event ->
                                Log.d(TAG, "EVENT: $event")
                                // Runs on the serial worker while holding the buffer lock, so a
                                // slow handler delays reading.
                                onEvent(event)
                            }
                            lineBuffer.setLength(0)
                        }
                    }
                    else -> lineBuffer.append(ch)
                }
            }
        }
    }

    override fun onRunError(e: Exception) {
        Log.w(TAG, "serial run error", e)
        opened = false
        try { port?.close() } catch (_: Exception) {}
        port = null
        ioManager = null
        // Unlike stop(), this path reports Disconnected to the listener.
        onEvent(CallEvent.Disconnected)
    }

    /**
     * Emits no event. Every step tolerates null fields and swallows errors, so repeated calls do
     * nothing further.
     */
    fun stop() {
        opened = false
        unregisterPermissionReceiver()
        // The I/O manager is stopped before the port is closed.
        try { ioManager?.stop() } catch (_: Exception) {}
        ioManager = null
        try { port?.close() } catch (_: Exception) {}
        port = null
    }

    private fun unregisterPermissionReceiver() {
        permissionReceiver?.let { try { appContext.unregisterReceiver(it) } catch (_: Exception) {} }
        permissionReceiver = null
    }

    companion object {
        private const val TAG = "ModemReader"
        private const val BAUD_RATE = 115200
        private const val WRITE_TIMEOUT_MS = 2000

        /** Sequenza di init inviata all'apertura del modem. */
        val INIT_COMMANDS = listOf(
            "ATZ",
            "AT!4886=02",
            "AT+GCI=59",
            "AT+VCID=1",
        )

        /** Millisecondi di pausa tra un comando di init e il successivo. */
        private const val COMMAND_GAP_MS = 300L

        private const val ACTION_USB_PERMISSION = "it.brarotix.app.USB_PERMISSION"
    }
}
