/*
 * STAND-IN: small replacement for the outside usb-serial driver library (not served by the
 * registries here). Only the members that usb/UsbSerialManager calls.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

/** A USB device this replacement can drive, with its serial ports. */
interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}
