/*
 * STAND-IN: small replacement for the outside usb-serial driver library (not served by the
 * registries here). Only the members that usb/UsbSerialManager calls. It recognises CDC-ACM
 * devices (a CDC data interface with a bulk IN and a bulk OUT endpoint), the class the ESP32's
 * native USB port uses; vendor bridges (CP210x, CH340, FTDI) are not covered.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbManager

class UsbSerialProber {

    /** One driver per attached CDC-ACM device. */
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values
            .filter { CdcAcmSerialDriver.isCdcAcm(it) }
            .map { CdcAcmSerialDriver(it) }

    companion object {
        fun getDefaultProber(): UsbSerialProber = UsbSerialProber()
    }
}
