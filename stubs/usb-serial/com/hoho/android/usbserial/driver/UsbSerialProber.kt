// Stand-in for the prober of usb-serial-for-android (com.github.mik3y), which no registry here
// serves: written for this project from ModemReader's calls, over Android's UsbManager.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbManager

/** Finds the attached USB devices that can act as a serial port (a bulk IN/OUT endpoint pair). */
class UsbSerialProber {

    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.map { UsbSerialDriver(it) }.filter { it.ports.isNotEmpty() }

    companion object {
        @JvmStatic
        fun getDefaultProber(): UsbSerialProber = UsbSerialProber()
    }
}
