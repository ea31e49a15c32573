/*
 * Runs an incoming call end to end in MainActivity. It saves a customer with an unprinted order,
 * points the printer at a temporary file, plugs in a fake USB modem and starts
 * CallListenerService. Once the modem reports ready, it writes RING and caller-number lines into
 * the connection the service opened, waits for the call pop-up with the customer's name, then taps
 * print and waits for the toast and the order being marked as printed. The waits call waitRunning,
 * which also runs the main looper's posted work.
 */
package it.brarotix.app.service

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import it.brarotix.app.R
import it.brarotix.app.composeRule
import it.brarotix.app.data.Customer
import it.brarotix.app.data.OrderRecord
import it.brarotix.app.freshContainer
import it.brarotix.app.ui.MainActivity
import it.brarotix.app.waitForText
import it.brarotix.app.waitRunning
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsbManager

/** Robolectric's UsbManager, keeping the connection it opened so the test can feed it the modem's lines. */
@Implements(UsbManager::class)
class RecordingUsbManager : ShadowUsbManager() {
    /**
     * Opens the device as Robolectric does and also stores the connection, so the test can write
     * modem input into it.
     */
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { opened = it }

    companion object {
        /**
         * Volatile because the service sets it and the test thread reads it; it stays null until a
         * device is opened.
         */
        @Volatile var opened: UsbDeviceConnection? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbManager::class])
class IncomingCallTest {
    /**
     * Created before the rule so the database is emptied before the activity starts.
     */
    private val container = freshContainer()

    @get:Rule val rule = composeRule(MainActivity::class.java)

    /** A CDC ACM modem: a data interface with a bulk endpoint each way. */
    private fun modem(): UsbDevice {
        val data = UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        // One bulk endpoint in each direction, as the existing comment says; the numbers are only
        // what this fake device declares.
        data.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0), UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val config = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(data)) }
        return UsbDevice.Builder("/dev/bus/usb/001/002", 0x0572, 0x1340, 0, 0, 0, null, null, "1.0", arrayOf(config), null, false, false, false, false, false).build(IUsbSerialReader.Default())
    }

    @Test fun callerIdFromTheModemPopsUpTheCustomerWhoseOrderIsPrinted() {
        val id = runBlocking { container.repository.save(Customer(fullName = "Mario Rossi"), listOf("02 1234 5678" to null)) }
        runBlocking { container.repository.addOrder(OrderRecord(customerId = id, summary = "Pizza", totalCents = 800)) }
        // A temporary file stands in as the printer device path and is removed when the JVM exits.
        container.settings.setPrinterDevice(File.createTempFile("printer", ".bin").apply { deleteOnExit() }.path)
        val usb = rule.activity.applicationContext.getSystemService(Context.USB_SERVICE) as UsbManager
        // Passing true also grants permission for the device, so the service can open it without a
        // permission prompt.
        shadowOf(usb).addOrUpdateUsbDevice(modem(), true)
        // Taps the ACCETTO button on the screen before the call is simulated.
        rule.onNodeWithText("ACCETTO").performClick()

        // Starts the service directly with flags 0 and start id 1.
        Robolectric.buildService(CallListenerService::class.java).create().startCommand(0, 1)
        val ready = rule.activity.getString(R.string.modem_ready)
        // Waiting for the ready status ensures RecordingUsbManager.opened is set before it is
        // written to on the next line.
        rule.waitRunning { container.modemStatus.value == ready }
        // Lines end in CRLF, and the number is the one saved as "02 1234 5678", so it resolves to
        // the same customer.
        shadowOf(RecordingUsbManager.opened).writeIncomingData("RING\r\nNMBR = 0212345678\r\n".toByteArray())

        rule.waitRunning { container.currentCall.value != null }
        // Both the call and its customer must be non-null, otherwise the double-bang operators
        // throw.
        assertEquals("Mario Rossi", container.currentCall.value!!.customer!!.customer.fullName)
        rule.waitForText("Chiamata in arrivo")
        rule.onNodeWithText("Chiamata in arrivo").assertIsDisplayed()
        // The name can appear on more than one node, and onFirst avoids the failure onNodeWithText
        // would give on several matches.
        rule.onAllNodesWithText("Mario Rossi").onFirst().assertIsDisplayed()

        // The pop-up prints the unprinted order; the toast comes after Room marks it printed.
        rule.onAllNodesWithText("Stampa").onFirst().performClick()
        // The toast follows Room marking the order as printed, so once it appears the printedAt
        // check below can read the stored value.
        rule.waitRunning { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Stampa inviata", ShadowToast.getTextOfLatestToast())
        assertNotNull(runBlocking { container.repository.getById(id) }!!.orders.single().printedAt)
    }
}
