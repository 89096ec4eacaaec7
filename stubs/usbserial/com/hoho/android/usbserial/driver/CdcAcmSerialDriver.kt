/*
 * STAND-IN: small replacement for the outside usb-serial driver library (not served by the
 * registries here). CDC-ACM over android.hardware.usb: bulk transfers on the data interface's
 * endpoints, SET_LINE_CODING / SET_CONTROL_LINE_STATE class requests on the control interface.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException

class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {

    override val ports: List<UsbSerialPort> = listOf(CdcAcmSerialPort())

    inner class CdcAcmSerialPort : UsbSerialPort {

        override val device: UsbDevice get() = this@CdcAcmSerialDriver.device

        private var connection: UsbDeviceConnection? = null
        private var controlInterface: UsbInterface? = null
        private lateinit var dataInterface: UsbInterface
        private lateinit var readEndpoint: UsbEndpoint
        private lateinit var writeEndpoint: UsbEndpoint
        private var dtr = false
        private var rts = false

        // A bulk IN transfer takes a whole packet; bytes the caller did not ask for wait here.
        private var packet = ByteArray(0)
        private var packetPos = 0
        private var packetLen = 0

        // This stub does not check for an already open port and just takes the new connection. The
        // library throws IOException when the port is already open.
        override fun open(connection: UsbDeviceConnection?) {
            connection ?: throw IOException("Sin conexión USB")
            val interfaces = (0 until device.interfaceCount).map { device.getInterface(it) }
            controlInterface = interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
            dataInterface = interfaces.first { dataEndpoints(it) != null }
            controlInterface?.let {
                if (!connection.claimInterface(it, true)) throw IOException("No se pudo reclamar la interfaz de control")
            }
            if (!connection.claimInterface(dataInterface, true)) throw IOException("No se pudo reclamar la interfaz de datos")
            val (input, output) = dataEndpoints(dataInterface)!!
            readEndpoint = input
            writeEndpoint = output
            packet = ByteArray(readEndpoint.maxPacketSize)
            packetPos = 0
            packetLen = 0
            this.connection = connection
        }

        // Closing twice returns quietly here, where the library throws. This stub also leaves the
        // connection open, while the library closes it.
        override fun close() {
            val c = connection ?: return
            c.releaseInterface(dataInterface)
            controlInterface?.let { c.releaseInterface(it) }
            connection = null
        }

        // This stub does not check the baud rate, unlike the library. Any stop-bits value other
        // than STOPBITS_1 goes out as 2 stop bits.
        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            // Line coding: dwDTERate (LE32), bCharFormat (0 = 1 stop bit, 2 = 2), bParityType, bDataBits
            val coding = byteArrayOf(
                (baudRate and 0xFF).toByte(),
                ((baudRate shr 8) and 0xFF).toByte(),
                ((baudRate shr 16) and 0xFF).toByte(),
                ((baudRate shr 24) and 0xFF).toByte(),
                (if (stopBits == UsbSerialPort.STOPBITS_1) 0 else 2).toByte(),
                parity.toByte(),
                dataBits.toByte(),
            )
            classRequest(SET_LINE_CODING, 0, coding)
        }

        override fun setDTR(value: Boolean) {
            dtr = value
            setControlLines()
        }

        override fun setRTS(value: Boolean) {
            rts = value
            setControlLines()
        }

        private fun setControlLines() {
            classRequest(SET_CONTROL_LINE_STATE, (if (dtr) 1 else 0) or (if (rts) 2 else 0), null)
        }

        private fun classRequest(request: Int, value: Int, data: ByteArray?) {
            val c = requireConnection()
            val index = controlInterface?.id ?: 0
            val n = c.controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value, index, data, data?.size ?: 0, CONTROL_TIMEOUT)
            if (n < 0) throw IOException("Petición de control 0x${Integer.toHexString(request)} rechazada")
        }

        override fun read(dest: ByteArray, timeout: Int): Int {
            val c = requireConnection()
            if (packetPos >= packetLen) {
                val n = c.bulkTransfer(readEndpoint, packet, packet.size, timeout)
                if (n <= 0) return 0
                packetPos = 0
                packetLen = n
            }
            val count = minOf(dest.size, packetLen - packetPos)
            packet.copyInto(dest, 0, packetPos, packetPos + count)
            packetPos += count
            return count
        }

        override fun write(src: ByteArray, timeout: Int) {
            val c = requireConnection()
            var offset = 0
            while (offset < src.size) {
                val n = c.bulkTransfer(writeEndpoint, src, offset, src.size - offset, timeout)
                if (n <= 0) throw IOException("Error de escritura USB tras $offset de ${src.size} bytes")
                offset += n
            }
        }

        private fun requireConnection(): UsbDeviceConnection =
            connection ?: throw IOException("Puerto USB serie no abierto")
    }

    companion object {
        private const val REQTYPE_HOST_TO_DEVICE = 0x21 // class request to an interface
        private const val SET_LINE_CODING = 0x20
        private const val SET_CONTROL_LINE_STATE = 0x22
        private const val CONTROL_TIMEOUT = 5000

        fun isCdcAcm(device: UsbDevice): Boolean =
            (0 until device.interfaceCount).any { dataEndpoints(device.getInterface(it)) != null }

        /** Bulk IN and bulk OUT endpoints of a CDC data interface, or null if it is not one. */
        private fun dataEndpoints(intf: UsbInterface): Pair<UsbEndpoint, UsbEndpoint>? {
            if (intf.interfaceClass != UsbConstants.USB_CLASS_CDC_DATA) return null
            val bulk = (0 until intf.endpointCount).map { intf.getEndpoint(it) }
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            val input = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: return null
            val output = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: return null
            return input to output
        }
    }
}
