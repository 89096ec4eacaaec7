// STAND-IN, not the real thing: an ESP32 waiting in its ROM bootloader behind a native USB port
// (CDC-ACM). It is a Robolectric shadow of UsbDeviceConnection built on ShadowUsbDeviceConnection:
// what the app writes to the bulk OUT endpoint is read as the ROM loader's SLIP frames, each
// command is answered on the bulk IN endpoint, and the FLASH_DATA blocks that arrive whole are
// kept as the chip's flash. Frames are read the way SovereignUsbFlasher writes them (8-byte
// request header; FLASH_DATA payload = size, sequence, data; checksum = 0xEF XOR every payload
// byte) and answers end in the two status bytes (status, error) it reads. For the tests only:
// @Config(shadows = [Esp32RomStandIn::class]), then Esp32RomStandIn.attach().
package net.draronia.wonderlondon.stubs

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class Esp32RomStandIn : ShadowUsbDeviceConnection() {

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int =
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) { received(buffer, offset, length); length }
        else answer(buffer, offset, length, timeout)

    companion object {
        /** false: the chip never answers SYNC (it is not in download mode). */
        @Volatile var answerSync = true
        /** The (status, error) bytes FLASH_BEGIN is answered with; status != 0 is an error. */
        @Volatile var flashBeginStatus = byteArrayOf(0, 0)
        /** The FLASH_DATA block (by sequence) the chip fails to write; -1: none. */
        @Volatile var refuseBlock = -1
        /** Every byte the app sent, as it went over the wire. */
        val wire = ByteArrayOutputStream()
        /** Opcodes of the commands received, in order. */
        val commands = mutableListOf<Int>()
        /** FLASH_DATA blocks taken (size, sequence and checksum right), in order. */
        val blocks = mutableListOf<ByteArray>()

        private val toHost = LinkedBlockingQueue<Byte>()
        private val frame = ByteArrayOutputStream()
        private var inFrame = false
        private var escaped = false
        private var badFrame = false

        /** Plugs the chip in (a CDC-ACM device, USB permission granted) with a blank state. */
        fun attach(): UsbDevice {
            reset()
            val comm = UsbInterface(0, 0, "CDC ACM", UsbConstants.USB_CLASS_COMM, 2, 1)
            comm.setEndpoints(arrayOf(UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)))
            val data = UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
            data.setEndpoints(arrayOf(
                UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            ))
            val config = UsbConfiguration(1, "ESP32", 0x80, 250).apply { setInterfaces(arrayOf(comm, data)) }
            val device = UsbDevice.Builder(
                "/dev/bus/usb/001/002", 0x303A, 0x1001, 0xEF, 2, 1, "Espressif",
                "USB JTAG/serial debug unit", "1.00", arrayOf(config), "ESP32-STANDIN",
                false, false, false, false, false,
            ).build(IUsbSerialReader.Default())
            val usb = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager
            shadowOf(usb).addOrUpdateUsbDevice(device, true)
            return device
        }

        fun reset() = synchronized(this) {
            answerSync = true; flashBeginStatus = byteArrayOf(0, 0); refuseBlock = -1
            wire.reset(); commands.clear(); blocks.clear(); toHost.clear()
            frame.reset(); inFrame = false; escaped = false; badFrame = false
        }

        /** What the chip's flash holds: the blocks taken, one after the other. */
        fun flash(): ByteArray = synchronized(this) {
            ByteArrayOutputStream().apply { blocks.forEach { write(it) } }.toByteArray()
        }

        private fun received(buffer: ByteArray, offset: Int, length: Int) = synchronized(this) {
            wire.write(buffer, offset, length)
            for (i in offset until offset + length) {
                val b = buffer[i].toInt() and 0xFF
                when {
                    b == 0xC0 && inFrame && frame.size() > 0 -> {
                        if (!badFrame) command(frame.toByteArray())
                        frame.reset(); inFrame = false; badFrame = false
                    }
                    b == 0xC0 -> inFrame = true
                    !inFrame -> {}
                    escaped -> {
                        when (b) { 0xDC -> frame.write(0xC0); 0xDD -> frame.write(0xDB); else -> badFrame = true }
                        escaped = false
                    }
                    b == 0xDB -> escaped = true
                    else -> frame.write(b)
                }
            }
        }

        private fun command(p: ByteArray) {
            if (p.size < 8 || p[0].toInt() != 0) return
            val op = p[1].toInt() and 0xFF
            val data = p.copyOfRange(8, p.size)
            if (le(p, 2, 2) != data.size) return
            commands += op
            when (op) {
                0x08 -> if (answerSync && data.size >= 4 && le(data, 0, 4) == 0x20120707) reply(op, 0, 0)
                // FLASH_BEGIN's size, block count and offset fields are ignored here, so flash()
                // is just the blocks taken in order. The real ROM loader erases the region first
                // and then writes at the flash offset it is given.
                0x02 -> { blocks.clear(); reply(op, flashBeginStatus[0].toInt(), flashBeginStatus[1].toInt()) }
                0x03 -> {
                    val sum = data.fold(0xEF) { c, b -> c xor (b.toInt() and 0xFF) }
                    val ok = data.size >= 8 && le(data, 0, 4) == data.size - 8 &&
                        le(data, 4, 4) == blocks.size && le(p, 4, 4) == sum && blocks.size != refuseBlock
                    if (ok) blocks += data.copyOfRange(8, data.size)
                    reply(op, if (ok) 0 else 1, if (ok) 0 else 0x07)
                }
                0x04 -> reply(op, 0, 0)
                else -> reply(op, 1, 0x05)
            }
        }

        private fun reply(op: Int, status: Int, error: Int) {
            val r = byteArrayOf(1, op.toByte(), 2, 0, 0, 0, 0, 0, status.toByte(), error.toByte())
            toHost.add(0xC0.toByte())
            for (b in r) when (b.toInt() and 0xFF) {
                0xC0 -> { toHost.add(0xDB.toByte()); toHost.add(0xDC.toByte()) }
                0xDB -> { toHost.add(0xDB.toByte()); toHost.add(0xDD.toByte()) }
                else -> toHost.add(b)
            }
            toHost.add(0xC0.toByte())
        }

        private fun answer(buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            val first = toHost.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
            buffer[offset] = first
            var n = 1
            while (n < length) {
                buffer[offset + n] = toHost.poll() ?: break
                n++
            }
            return n
        }

        private fun le(a: ByteArray, at: Int, len: Int): Int =
            (0 until len).fold(0) { v, i -> v or ((a[at + i].toInt() and 0xFF) shl (8 * i)) }
    }
}
