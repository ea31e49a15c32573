// Stand-in for the I/O manager of usb-serial-for-android (com.github.mik3y), which no registry here
// serves: a worker thread that reads the port and hands each packet to the listener.
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort

class SerialInputOutputManager(private val port: UsbSerialPort, private val listener: Listener) : Runnable {

    interface Listener {
        fun onNewData(data: ByteArray)
        fun onRunError(e: Exception)
    }

    @Volatile private var running = false

    fun start() {
        check(!running) { "Already started" }
        running = true
        Thread(this, "SerialInputOutputManager").apply { isDaemon = true }.start()
    }

    /** The worker ends when the port is closed; a read that fails after stop() is not reported. */
    fun stop() {
        running = false
    }

    override fun run() {
        try {
            while (running) {
                val data = port.read()
                if (running && data.isNotEmpty()) listener.onNewData(data)
            }
        } catch (e: Exception) {
            if (running) {
                running = false
                listener.onRunError(e)
            }
        }
    }
}
