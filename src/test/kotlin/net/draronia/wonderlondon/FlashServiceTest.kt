package net.draronia.wonderlondon

import android.app.NotificationManager
import android.content.pm.ServiceInfo
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import net.draronia.wonderlondon.log.AppLogger
import net.draronia.wonderlondon.service.SovereignFlashService
import net.draronia.wonderlondon.stubs.CockpitStandIn
import net.draronia.wonderlondon.stubs.Esp32RomStandIn
import net.draronia.wonderlondon.usb.UsbSerialManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Esp32RomStandIn::class]) // the chip behind the USB connection
class FlashServiceTest : MainActivityTest() {

    /** START on the cockpit → MainActivity.startFlashService → the service, run to its stopSelf. */
    private fun start(atStart: (SovereignFlashService) -> Unit = {}) {
        tap("FLASHEO")
        // Robolectric records the Intent without running the service, so the service is built from
        // that Intent.
        val intent = shadowOf(rule.activity.application).nextStartedService
        val service = Robolectric.buildService(SovereignFlashService::class.java, intent).create().startCommand(0, 1)
        // atStart runs right after onStartCommand, while the flash is still under way.
        atStart(service.get())
        // Polls every 50 ms for up to 90 s until the service calls stopSelf.
        val deadline = System.currentTimeMillis() + 90_000
        while (!shadowOf(service.get()).isStoppedBySelf) {
            assertTrue("el servicio no terminó", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
    }

    private fun logged(level: AppLogger.Level, text: String) =
        AppLogger.getLogs().any { it.level == level && text in it.message }

    @Test fun startFlashesTheCockpitFirmwareIntoTheChip() {
        Esp32RomStandIn.attach()
        val firmware = CockpitStandIn.firmware
        start { service ->
            // in the foreground with its notification before the work is done
            val n = shadowOf(service).lastForegroundNotification
            assertEquals(service.getString(R.string.flash_in_progress), n.extras.getString("android.title"))
            assertEquals(R.drawable.ic_buron_shield, n.smallIcon.resId)
            val channel = service.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(n.channelId)
            assertEquals(service.getString(R.string.flash_service_channel), channel.name)
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, service.foregroundServiceType)
        }
        assertArrayEquals(firmware, Esp32RomStandIn.flash())
        val sha = MessageDigest.getInstance("SHA-256").digest(firmware).joinToString("") { "%02x".format(it) }
        // This is ceiling division; for example, 2500 bytes give 3 blocks.
        val blocks = (firmware.size + 1023) / 1024
        assertTrue(logged(AppLogger.Level.INFO, "SHA-256 $sha · ${firmware.size} bytes en $blocks bloques"))
        // Every block is sent as exactly one 0x03 command.
        assertEquals(List(blocks) { 0x03 }, Esp32RomStandIn.commands.filter { it == 0x03 })
    }

    @Test fun startWithoutDeviceLogsAndStops() {
        start()
        assertTrue(logged(AppLogger.Level.WARNING, "Sin dispositivo USB serial"))
    }

    @Test fun flasherErrorPathsAreReportedAndTheServiceStops() {
        // error status at FLASH_BEGIN; its error byte 0xC0 comes back SLIP-escaped
        Esp32RomStandIn.attach()
        Esp32RomStandIn.flashBeginStatus = byteArrayOf(1, 0xC0.toByte())
        start()
        assertTrue(logged(AppLogger.Level.ERROR, "FLASH_BEGIN: ROM respondió error status=0x1"))
        // Nothing is written after the begin step fails.
        assertEquals(0, Esp32RomStandIn.flash().size)

        // a block the chip fails to write: reported, and no FLASH_END follows
        Esp32RomStandIn.attach()
        // refuseBlock counts from 0, so the first block is written and the second is refused.
        Esp32RomStandIn.refuseBlock = 1
        start()
        assertTrue(logged(AppLogger.Level.ERROR, "FLASH_DATA: ROM respondió error status=0x1"))
        // One sync and one begin, then two blocks, the second refused; nothing is sent after it.
        assertEquals(listOf(0x08, 0x02, 0x03, 0x03), Esp32RomStandIn.commands)

        // a chip that never answers SYNC
        Esp32RomStandIn.attach()
        Esp32RomStandIn.answerSync = false
        start()
        assertTrue(logged(AppLogger.Level.ERROR, "SYNC falló tras 10 intentos — verifique el cable OTG y el chip"))
        // Each of the 10 attempts sends a single 0x08 command and nothing follows.
        assertEquals(List(10) { 0x08 }, Esp32RomStandIn.commands)
    }

    @Test fun slipEscapingAndChecksumsOnTheWire() {
        Esp32RomStandIn.attach()
        // 2500 bytes of nothing but SLIP's special bytes: 3 blocks, the last of 452
        val firmware = ByteArray(2500) { byteArrayOf(0xC0.toByte(), 0xDB.toByte(), 0xDC.toByte(), 0xDD.toByte())[it % 4] }
        val usb = UsbSerialManager(rule.activity)
        val result = runBlocking {
            // connect() succeeds only because a chip was attached above.
            assertTrue(usb.connect())
            usb.flasher()!!.flash(firmware)
        }
        usb.disconnect()
        assertEquals(3, result.blocksWritten)
        // the chip took every block (size, sequence and checksum 0xEF ^ payload right) in order
        assertEquals(listOf(1024, 1024, 452), Esp32RomStandIn.blocks.map { it.size })
        assertArrayEquals(firmware, Esp32RomStandIn.flash())
        // on the wire 0xC0 only opens and closes frames; inside them 0xC0 → DB DC, 0xDB → DB DD
        val wire = Esp32RomStandIn.wire.toByteArray()
        // Two 0xC0 bytes per command frame, one opening and one closing, so none appears inside a
        // frame.
        assertEquals(2 * Esp32RomStandIn.commands.size, wire.count { it == 0xC0.toByte() })
        val escapes = wire.toList().zipWithNext().filter { it.first == 0xDB.toByte() }
        // Each 0xC0 in the data becomes DB DC, 625 of them. 0xDC and 0xDD pass through unescaped.
        assertEquals(625, escapes.count { it.second == 0xDC.toByte() })
        assertEquals(625, escapes.count { it.second == 0xDD.toByte() })
    }
}
