/*
 * Runs a foreground service that owns one ModemReader for its lifetime and turns the reader's
 * events into status text and the current call in the shared AppContainer. onCreate enters the
 * foreground state, builds the reader and publishes it as container.modem; each onStartCommand
 * starts the reader again; onDestroy stops it, clears container.modem and cancels the coroutine
 * scope. Caller-ID lookups run in coroutines on the IO scope, so the reader's callback returns
 * without waiting for the repository.
 */
package it.brarotix.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import it.brarotix.app.AppContainer
import it.brarotix.app.IncomingCallUi
import it.brarotix.app.R
import it.brarotix.app.appContainer
import it.brarotix.app.usb.CallEvent
import it.brarotix.app.usb.ModemReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the modem open while the app runs: its state goes to
 * [AppContainer.modemStatus], and each caller ID is looked up and shown as [AppContainer.currentCall].
 */
class CallListenerService : Service() {

    /**
     * SupervisorJob keeps one failed lookup from cancelling the scope, so later calls are still
     * looked up.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Null until onCreate; onStartCommand and onDestroy reach it through a safe call.
     */
    private var reader: ModemReader? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // A service started with startForegroundService has to call startForeground soon after, so
        // this is done first in onCreate, with the connected-device type for the attached modem.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        // The container is read once here and captured by the callback below.
        val container = appContainer
        // Every event from the reader goes to onEvent; the same reader is handed to the container
        // while the service lives.
        reader = ModemReader(applicationContext) { onEvent(container, it) }.also { container.modem = it }
    }

    // Each start probes again, so a modem plugged in later is picked up.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        reader?.start()
        // START_STICKY asks the system to recreate the service after killing it; onCreate then
        // builds a fresh reader.
        return START_STICKY
    }

    private fun onEvent(container: AppContainer, event: CallEvent) {
        when (event) {
            // Status texts come from resources, while a modem error shows the reader's own
            // message.
            CallEvent.ModemReady -> container.modemStatus.value = getString(R.string.modem_ready)
            CallEvent.Disconnected -> container.modemStatus.value = getString(R.string.modem_disconnected)
            is CallEvent.ModemError -> container.modemStatus.value = event.message
            // A ring alone changes nothing; only caller-ID events update the call.
            CallEvent.Ring -> Unit
            is CallEvent.IncomingCall -> {
                // A name line carries no number: the call shown for the number line stays.
                if (event.rawNumber == null && event.rawName != null) return
                // The repository lookup runs off the reader's callback in its own coroutine.
                scope.launch {
                    val customer = container.repository.findByCallerId(event.rawNumber)
                    // The time stamp is taken when the lookup ends, not when the event arrived.
                    container.currentCall.value = IncomingCallUi(event.rawNumber, customer, System.currentTimeMillis())
                }
            }
        }
    }

    override fun onDestroy() {
        // The reader is stopped and taken out of the container before the scope goes, so nothing
        // reaches it after the service ends.
        reader?.stop()
        appContainer.modem = null
        // Cancelling drops lookups still running, so none writes currentCall after destruction.
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(): Notification {
        // Creating a channel whose id already exists doesn't add a second one, so this can run on
        // every create.
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.call_channel), NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(getString(R.string.app_full_name))
            .setContentText(getString(R.string.call_listening))
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "calls"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            // Only the intent is sent here; the service itself enters the foreground in onCreate.
            ContextCompat.startForegroundService(context, Intent(context, CallListenerService::class.java))
        }
    }
}
