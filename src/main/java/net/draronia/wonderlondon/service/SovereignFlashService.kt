package net.draronia.wonderlondon.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.draronia.wonderlondon.R
import net.draronia.wonderlondon.log.AppLogger
import net.draronia.wonderlondon.log.ErrorHandler
import net.draronia.wonderlondon.net.SovereignOkHttp
import net.draronia.wonderlondon.ui.OtaApi
import net.draronia.wonderlondon.usb.SovereignUsbFlasher
import net.draronia.wonderlondon.usb.UsbSerialManager

/**
 * WonderLondon · SovereignFlashService
 *
 * Servicio en primer plano (connectedDevice) que inyecta por USB el firmware que guarda el
 * Cockpit (GET /api/ota/firmware): notificación al instante, luego en IO
 * firmware → UsbSerialManager.connect() → SovereignUsbFlasher.flash → desconexión → stopSelf.
 */
class SovereignFlashService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promoted to foreground before any work starts; the three-argument form with a service
        // type needs API 29 or later.
        startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        scope.launch { flashFirmware() }
        // Not restarted after the process is killed, so an interrupted flash is never resumed on
        // its own.
        return START_NOT_STICKY
    }

    private fun buildNotification(): Notification {
        // Creating a channel whose ID already exists does not add a second one, so repeated starts
        // reuse it.
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.flash_service_channel), NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_buron_shield)
            .setContentTitle(getString(R.string.flash_in_progress))
            .setOngoing(true)
            .build()
    }

    private suspend fun flashFirmware() {
        val usb = UsbSerialManager(this)
        try {
            // Fetched before touching USB, so a network error or non-200 reply reaches the catch
            // without opening the port.
            val firmware = OtaApi(SovereignOkHttp.cockpitUrl).firmware()
            AppLogger.i(TAG, "Firmware del Cockpit · ${firmware.size} bytes")

            // Null both when connect fails and when no flasher is offered; returning still runs
            // the finally block.
            val flasher = if (usb.connect()) usb.flasher() else null
            if (flasher == null) {
                AppLogger.w(TAG, "Sin dispositivo USB serial (o sin permiso) · inyección cancelada")
                return
            }

            val result = flasher.flash(firmware, object : SovereignUsbFlasher.Progress {
                override fun onLog(message: String) {
                    AppLogger.i(TAG, message)
                }

                override fun onProgress(percent: Int) {
                    AppLogger.d(TAG, "Progreso $percent%")
                }
            })
            AppLogger.i(
                TAG,
                "Inyección OK · SHA-256 ${result.sha256} · ${result.bytesWritten} bytes en " +
                    "${result.blocksWritten} bloques @ ${result.offsetHex} · ${result.baudRate} bps"
            )
        } catch (e: Exception) {
            // Cancellation from onDestroy surfaces as CancellationException, which this catch also
            // handles.
            ErrorHandler.handleException(e, "SovereignFlashService")
        } finally {
            // Runs on every path (success, no device, error), so the port is released and the
            // service stops itself.
            usb.disconnect()
            stopSelf()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "SovereignFlashService"
        private const val CHANNEL_ID = "sovereign_flash"
        private const val NOTIFICATION_ID = 4201
    }
}
