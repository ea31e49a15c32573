// Stand-in for the serial port of usb-serial-for-android (com.github.mik3y), which no registry here
// serves: a CDC ACM port over UsbDeviceConnection (line coding by control transfer, data by bulk
// transfer out and UsbRequest in).
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer

class UsbSerialPort internal constructor(private val device: UsbDevice, private val dataInterface: UsbInterface) {

    private var connection: UsbDeviceConnection? = null
    private var request: UsbRequest? = null
    private val readEndpoint: UsbEndpoint = endpoint(dataInterface, UsbConstants.USB_DIR_IN)!!
    private val writeEndpoint: UsbEndpoint = endpoint(dataInterface, UsbConstants.USB_DIR_OUT)!!

    fun open(connection: UsbDeviceConnection) {
        if (this.connection != null) throw IOException("Already open")
        if (!connection.claimInterface(dataInterface, true)) throw IOException("Could not claim the data interface")
        val req = UsbRequest()
        if (!req.initialize(connection, readEndpoint)) throw IOException("Could not set up reading")
        this.connection = connection
        request = req
    }

    /** CDC SET_LINE_CODING, then DTR and RTS on (SET_CONTROL_LINE_STATE). */
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        val conn = connection ?: throw IOException("Not open")
        // Any stopBits value other than STOPBITS_1 is sent as format 2 (two stop bits), and parity
        // and dataBits go out unchecked. The library's CDC ACM driver instead sends 1.5 stop bits
        // as format 1 and throws IllegalArgumentException for values it does not know.
        val stopFormat = if (stopBits == STOPBITS_1) 0 else 2
        val coding = byteArrayOf(
            baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
            stopFormat.toByte(), parity.toByte(), dataBits.toByte(),
        )
        if (conn.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_LINE_CODING, 0, controlIndex(), coding, coding.size, TIMEOUT_MS) < 0) {
            throw IOException("SET_LINE_CODING failed")
        }
        if (conn.controlTransfer(REQUEST_TYPE_CLASS_OUT, SET_CONTROL_LINE_STATE, 0x03, controlIndex(), null, 0, TIMEOUT_MS) < 0) {
            throw IOException("SET_CONTROL_LINE_STATE failed")
        }
    }

    fun write(src: ByteArray, timeout: Int) {
        val conn = connection ?: throw IOException("Not open")
        var offset = 0
        while (offset < src.size) {
            val n = conn.bulkTransfer(writeEndpoint, src, offset, src.size - offset, timeout)
            if (n < 0) throw IOException("Write failed after $offset of ${src.size} bytes")
            offset += n
        }
    }

    /** Blocks until the device sends a packet; returns its bytes, or throws once the port is closed. */
    internal fun read(): ByteArray {
        val conn = connection ?: throw IOException("Not open")
        val req = request ?: throw IOException("Not open")
        val buffer = ByteBuffer.allocate(readEndpoint.maxPacketSize)
        if (!req.queue(buffer) || conn.requestWait() !== req) throw IOException("Read failed")
        return buffer.array().copyOf(buffer.position())
    }

    fun close() {
        val conn = connection ?: return
        connection = null
        request?.close()
        request = null
        conn.releaseInterface(dataInterface)
        conn.close()
    }

    /** The communication (control) interface of a CDC ACM device, else the data interface itself. */
    private fun controlIndex(): Int =
        (0 until device.interfaceCount).map { device.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }?.id ?: dataInterface.id

    companion object {
        const val DATABITS_8 = 8
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0

        private const val REQUEST_TYPE_CLASS_OUT = 0x21
        private const val SET_LINE_CODING = 0x20
        private const val SET_CONTROL_LINE_STATE = 0x22
        private const val TIMEOUT_MS = 5000

        internal fun endpoint(intf: UsbInterface, direction: Int): UsbEndpoint? =
            (0 until intf.endpointCount).map { intf.getEndpoint(it) }
                .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direction }
    }
}
