/*
 * STAND-IN: small replacement for the outside usb-serial driver library (not served by the
 * registries here). Only the members that usb/UsbSerialManager and usb/SovereignUsbFlasher call.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

/** One serial port of a USB device, opened on a [UsbDeviceConnection]. */
interface UsbSerialPort {

    val device: UsbDevice

    /** Takes the connection as UsbSerialManager holds it (nullable field); null is refused. */
    fun open(connection: UsbDeviceConnection?)

    fun close()

    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    fun setDTR(value: Boolean)

    fun setRTS(value: Boolean)

    /** Reads up to dest.size bytes, waiting at most [timeout] ms; returns 0 when nothing arrived. */
    fun read(dest: ByteArray, timeout: Int): Int

    /** Writes all of [src]; throws IOException when the device does not take it within [timeout] ms. */
    fun write(src: ByteArray, timeout: Int)

    companion object {
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}
