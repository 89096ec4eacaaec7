/*
 * Writes a firmware image to a chip's ROM bootloader over a USB serial port. flash drives the
 * whole run: it sets the baud rate and toggles DTR/RTS to enter download mode. It then repeats
 * SYNC until the ROM answers, sends FLASH_BEGIN, one FLASH_DATA per 1024-byte chunk and FLASH_END,
 * and finally pulses a normal reset. Every command goes through sendCommand, which builds a
 * header, frames it with slipEncode and waits for one reply frame from slipRead. expectOk turns a
 * bad reply into an IllegalStateException that ends the run, and the open port is the only state
 * the steps share.
 */
package net.draronia.wonderlondon.usb

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager

import com.hoho.android.usbserial.driver.UsbSerialPort

import java.io.ByteArrayOutputStream
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * WonderLondon · SovereignUsbFlasher
 *
 * Inyector de firmware por puerto serie USB. Habla directamente con el ROM
 * Bootloader usando el protocolo SLIP/ROM.
 *
 *   - BAUD 921600
 *   - Secuencia DTR/RTS para entrar en modo download
 *   - Protocolo SLIP con escapes 0xDC/0xDD
 *   - Comandos: SYNC → FLASH_BEGIN → FLASH_DATA (chunks) → FLASH_END
 *
 * Uso:
 *   val flasher = SovereignUsbFlasher(usbManager, connection, port)
 *   flasher.flash(bytes, progressCallback)
 */
class SovereignUsbFlasher(
    private val usbManager: UsbManager,
    private val connection: UsbDeviceConnection,
    private val port: UsbSerialPort,
) {

    companion object {
        private const val TAG = "SovereignUsbFlasher"

        // ── Constantes de protocolo ─────────────────────────────────────────
        const val BAUD_CANONICAL = 921_600

        /**
         * END delimits each frame; an END or ESC inside the data is sent as ESC followed by
         * ESC_END or ESC_ESC, so END never appears mid-frame.
         */
        private const val SLIP_END     = 0xC0.toByte()
        private const val SLIP_ESC     = 0xDB.toByte()
        private const val SLIP_ESC_END = 0xDC.toByte()
        private const val SLIP_ESC_ESC = 0xDD.toByte()

        /**
         * Command codes, written into the second header byte by sendCommand.
         */
        private const val CMD_FLASH_BEGIN = 0x02
        private const val CMD_FLASH_DATA  = 0x03
        private const val CMD_FLASH_END   = 0x04
        private const val CMD_SYNC        = 0x08

        /**
         * DIR_REQUEST is the first byte of every outgoing packet; RESP_OK is the only status value
         * that expectOk and the SYNC loop accept.
         */
        private const val DIR_REQUEST     = 0
        private const val RESP_OK         = 0

        /**
         * FLASH_WRITE_SIZE is both the FLASH_DATA chunk length and the block size announced in
         * FLASH_BEGIN; FLASH_OFFSET is the flash address sent in FLASH_BEGIN and reported in
         * FlashResult.
         */
        private const val FLASH_WRITE_SIZE = 0x0400    // 1KB chunks
        private const val SYNC_ATTEMPTS     = 10
        private const val FLASH_OFFSET      = 0x10000
    }

    // ── Reset del chip en modo bootloader ──────────────────────────────────
    // Secuencia DTR/RTS: 100ms RTS / 100ms DTR / 200ms sin DTR
    internal fun hardResetToBootloader() {
        // Uses Thread.sleep, so it blocks the calling thread for about 400 ms; flash calls it
        // inside its Dispatchers.IO block.
        port.setDTR(false)
        port.setRTS(true)
        Thread.sleep(100)
        port.setDTR(true)
        port.setRTS(false)
        Thread.sleep(100)
        port.setDTR(false)
        Thread.sleep(200)
    }

    internal fun hardReset() {
        // Pulso RTS para reinicio normal (firmware nuevo)
        port.setDTR(false)
        // DTR stays low throughout, so only RTS is pulsed, for 100 ms; flash calls this after
        // FLASH_END.
        port.setRTS(true)
        Thread.sleep(100)
        port.setDTR(false)
        port.setRTS(false)
        Thread.sleep(200)
    }

    // ── SLIP encode/decode ──────────────────────────────────────────────────
    private fun slipEncode(payload: ByteArray): ByteArray {
        // Example: payload 01 C0 becomes C0 01 DB DC C0, with END opening and closing the frame.
        val out = ByteArrayOutputStream()
        out.write(SLIP_END.toInt())
        for (b in payload) {
            when (b) {
                SLIP_END -> { out.write(SLIP_ESC.toInt()); out.write(SLIP_ESC_END.toInt()) }
                SLIP_ESC -> { out.write(SLIP_ESC.toInt()); out.write(SLIP_ESC_ESC.toInt()) }
                else     -> out.write(b.toInt())
            }
        }
        out.write(SLIP_END.toInt())
        return out.toByteArray()
    }

    /**
     * Returns the next complete frame with escapes undone. Bytes before the first END are dropped,
     * and an END outside a frame only opens one. Reads one byte at a time with a 100 ms read
     * timeout and rechecks the deadline after each read. If timeoutMs passes without a closing
     * END, it throws IllegalStateException.
     */
    internal fun slipRead(timeoutMs: Int = 3000): ByteArray {
        val frame  = ByteArrayOutputStream()
        val start  = System.currentTimeMillis()
        var inFrame = false
        val buf    = ByteArray(1)
        var escaped = false

        while (System.currentTimeMillis() - start < timeoutMs) {
            val n = port.read(buf, 100)
            if (n <= 0) continue
            val b = buf[0]
            when {
                b == SLIP_END && inFrame -> return frame.toByteArray()
                b == SLIP_END            -> inFrame = true
                // After ESC, ESC_END restores END and any other byte restores ESC.
                escaped -> {
                    frame.write(when (b) {
                        SLIP_ESC_END -> SLIP_END.toInt()
                        else         -> SLIP_ESC.toInt()
                    })
                    escaped = false
                }
                b == SLIP_ESC -> escaped = true
                inFrame       -> frame.write(b.toInt())
            }
        }
        throw IllegalStateException("Timeout leyendo respuesta del ROM (SLIP)")
    }

    // ── Envío de comando ROM ────────────────────────────────────────────────
    internal fun sendCommand(command: Byte, payload: ByteArray): ByteArray {
        // The 8-byte header holds direction, command, payload length as two little-endian bytes,
        // and a 4-byte field whose low byte is the checksum and whose rest is zero; the payload
        // follows. Example: SYNC's 5-byte payload gives 00 08 05 00 cs 00 00 00.
        val pkt = ByteArrayOutputStream().apply {
            write(DIR_REQUEST)
            write(command.toInt())
            write(payload.size and 0xFF)
            write((payload.size shr 8) and 0xFF)
            write(checksum(payload).toInt())
            write(0); write(0); write(0)
            write(payload)
        }.toByteArray()

        // The write times out after 1000 ms. Exactly one reply frame is then read, with slipRead's
        // default 3000 ms timeout.
        port.write(slipEncode(pkt), 1000)
        return slipRead()
    }

    /**
     * XOR of the payload bytes, seeded with 0xEF. An empty payload yields 0xEF, and payload 01 02
     * yields 0xEF^0x01^0x02 = 0xEC.
     */
    private fun checksum(data: ByteArray): Byte {
        var c = 0xEF
        for (b in data) c = c xor (b.toInt() and 0xFF)
        return c.toByte()
    }

    /**
     * The status is the second-to-last reply byte. A reply shorter than 2 bytes, or a nonzero
     * status, throws IllegalStateException through check, with op in the message.
     */
    private fun expectOk(response: ByteArray, op: String) {
        check(response.size >= 2) { "$op: respuesta vacía del ROM" }
        val status = response[response.size - 2].toInt() and 0xFF
        check(status == RESP_OK) { "$op: ROM respondió error status=0x${Integer.toString(status, 16)}" }
    }

    // ── Flujo principal ─────────────────────────────────────────────────────
    data class FlashResult(
        val success: Boolean,
        val sha256: String,
        val bytesWritten: Int,
        val blocksWritten: Int,
        val offsetHex: String,
        val baudRate: Int,
    )

    /**
     * Both callbacks run on the Dispatchers.IO thread that executes flash, so implementations must
     * not assume the caller's thread.
     */
    interface Progress {
        fun onLog(message: String)
        fun onProgress(percent: Int)
    }

    // Reinicia en modo download, sincroniza con el ROM y escribe el firmware en FLASH_OFFSET.
    suspend fun flash(
        firmware: ByteArray,
        progress: Progress? = null,
    ): FlashResult = withContext(Dispatchers.IO) {

        progress?.onLog("Puerto serie listo · ${port.device.deviceName}")

        // Sets 8 data bits, one stop bit and no parity, and is configured before the reset into
        // download mode.
        port.setParameters(BAUD_CANONICAL, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
        progress?.onLog("Baudrate fijado a $BAUD_CANONICAL bps")

        hardResetToBootloader()
        progress?.onLog("Chip en MODO DOWNLOAD (DTR/GPIO0 + RTS/EN)")

        // ── SYNC ───────────────────────────────────────────────────────────
        val syncPayload = byteArrayOf(0x07, 0x07, 0x12, 0x20, 0x55)

        var synced = false
        // Each attempt sends SYNC and accepts a reply whose second-to-last byte is RESP_OK. On an
        // exception, a 200 ms read drops any late frame and ignores its own failure. Every failed
        // attempt is followed by a 50 ms pause.
        for (i in 1..SYNC_ATTEMPTS) {
            try {
                val resp = sendCommand(CMD_SYNC.toByte(), syncPayload)
                if (resp.isNotEmpty()
                    && (resp[resp.size - 2].toInt() and 0xFF) == RESP_OK) {
                    synced = true
                    break
                }
            } catch (e: Exception) {
                // Descarta la respuesta pendiente antes del siguiente intento
                runCatching { slipRead(200) }
            }
            delay(50)
        }

        if (!synced) {
            throw IllegalStateException(
                "SYNC falló tras $SYNC_ATTEMPTS intentos — verifique el cable OTG y el chip"
            )
        }
        progress?.onLog("SYNC OK · Bootloader ROM reconocido")

        // ── FLASH_BEGIN ─────────────────────────────────────────────────────
        val totalSize  = firmware.size
        // Ceiling division: 2500 bytes gives (2500 + 1023) / 1024 = 3 blocks, and an empty image
        // gives 0.
        val numBlocks  = (totalSize + FLASH_WRITE_SIZE - 1) / FLASH_WRITE_SIZE

        // Four little-endian 32-bit fields: total size, block count, block size and flash offset.
        val beginPayload = ByteArray(16)
        beginPayload[0] = (totalSize and 0xFF).toByte()
        beginPayload[1] = ((totalSize shr 8)  and 0xFF).toByte()
        beginPayload[2] = ((totalSize shr 16) and 0xFF).toByte()
        beginPayload[3] = ((totalSize shr 24) and 0xFF).toByte()
        beginPayload[4] = (numBlocks and 0xFF).toByte()
        beginPayload[5] = ((numBlocks shr 8)  and 0xFF).toByte()
        beginPayload[6] = ((numBlocks shr 16) and 0xFF).toByte()
        beginPayload[7] = ((numBlocks shr 24) and 0xFF).toByte()
        // tamaño de bloque y offset de flash, little-endian
        beginPayload[8]  = (FLASH_WRITE_SIZE and 0xFF).toByte()
        beginPayload[9]  = ((FLASH_WRITE_SIZE shr 8)  and 0xFF).toByte()
        beginPayload[10] = ((FLASH_WRITE_SIZE shr 16) and 0xFF).toByte()
        beginPayload[11] = ((FLASH_WRITE_SIZE shr 24) and 0xFF).toByte()
        beginPayload[12] = (FLASH_OFFSET and 0xFF).toByte()
        beginPayload[13] = ((FLASH_OFFSET shr 8)  and 0xFF).toByte()
        beginPayload[14] = ((FLASH_OFFSET shr 16) and 0xFF).toByte()
        beginPayload[15] = ((FLASH_OFFSET shr 24) and 0xFF).toByte()
        expectOk(sendCommand(CMD_FLASH_BEGIN.toByte(), beginPayload), "FLASH_BEGIN")
        progress?.onLog("FLASH_BEGIN · $totalSize bytes en $numBlocks bloques @ 0x${Integer.toString(FLASH_OFFSET, 16)}")

        // ── FLASH_DATA chunks ───────────────────────────────────────────────────
        var sequence = 0
        // Chunks start at 0, 1024, 2048 and so on; the last may be shorter, so 2500 bytes ends
        // with a 452-byte chunk. Each payload is the chunk length and the sequence number as
        // little-endian 32-bit fields, followed by the chunk.
        for (i in firmware.indices step FLASH_WRITE_SIZE) {
            val chunk = firmware.copyOfRange(i, minOf(i + FLASH_WRITE_SIZE, totalSize))
            val dataPayload = ByteArray(8 + chunk.size)
            dataPayload[0] = (chunk.size and 0xFF).toByte()
            dataPayload[1] = ((chunk.size shr 8)  and 0xFF).toByte()
            dataPayload[2] = ((chunk.size shr 16) and 0xFF).toByte()
            dataPayload[3] = ((chunk.size shr 24) and 0xFF).toByte()
            dataPayload[4] = (sequence and 0xFF).toByte()
            dataPayload[5] = ((sequence shr 8)  and 0xFF).toByte()
            dataPayload[6] = ((sequence shr 16) and 0xFF).toByte()
            dataPayload[7] = ((sequence shr 24) and 0xFF).toByte()
            chunk.copyInto(dataPayload, destinationOffset = 8)
            expectOk(sendCommand(CMD_FLASH_DATA.toByte(), dataPayload), "FLASH_DATA")
            // Progress reports each chunk's start offset, not its end: 2500 bytes yields 0, 40 and
            // 81, then 100 after the loop.
            sequence++
            progress?.onProgress((i * 100 / totalSize))
        }
        // Sent even for an empty image, when the loop never runs.
        progress?.onProgress(100)

        // ── FLASH_END ─────────────────────────────────────────────────────────
        val endPayload = ByteArray(4) // reboot=0
        // The four zero bytes are the whole FLASH_END payload; the chip is restarted separately by
        // hardReset below.
        expectOk(sendCommand(CMD_FLASH_END.toByte(), endPayload), "FLASH_END")
        progress?.onLog("FLASH_END · reinicio del chip emitido")

        // Hashes the host-side image as lowercase hex; nothing is read back from the chip.
        val sha256 = MessageDigest.getInstance("SHA-256")
            .digest(firmware)
            .joinToString("") { "%02x".format(it) }

        hardReset()
        progress?.onLog("Inyección completada · SHA-256: ${sha256.take(16)}…")

        // success is always true here, because every failure earlier in flash throws instead of
        // returning.
        FlashResult(
            success       = true,
            sha256        = sha256,
            bytesWritten  = totalSize,
            blocksWritten = numBlocks,
            offsetHex     = "0x${Integer.toString(FLASH_OFFSET, 16)}",
            baudRate      = BAUD_CANONICAL,
        )
    }
}
