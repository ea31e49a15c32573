// Stand-in for the driver of usb-serial-for-android (com.github.mik3y), which no registry here
// serves: a CDC ACM style driver, one port for each interface with a bulk IN/OUT endpoint pair.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice

class UsbSerialDriver(val device: UsbDevice) {

    val ports: List<UsbSerialPort> = (0 until device.interfaceCount)
        .map { device.getInterface(it) }
        .filter { UsbSerialPort.endpoint(it, UsbConstants.USB_DIR_IN) != null && UsbSerialPort.endpoint(it, UsbConstants.USB_DIR_OUT) != null }
        .map { UsbSerialPort(device, it) }
}
