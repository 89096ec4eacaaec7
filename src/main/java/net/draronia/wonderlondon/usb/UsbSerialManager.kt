/*
 * Finds the first USB serial driver the prober reports, gets permission for its device, and opens
 * that driver's first port at SovereignUsbFlasher.BAUD_CANONICAL with 8 data bits, one stop bit,
 * no parity, and DTR and RTS low. The port, connection and device are mutable fields shared by all
 * methods. connect must succeed before flasher returns anything, and disconnect closes what
 * connect opened.
 */
package net.draronia.wonderlondon.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.util.Log
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gestor de ciclo de vida de la conexión USB serial.
 * - Permisos manejados manualmente (BroadcastReceiver)
 */
class UsbSerialManager(private val context: Context) {

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private var port: UsbSerialPort? = null
    private var connection: UsbDeviceConnection? = null
    private var device: UsbDevice? = null

    private val ACTION_USB_PERMISSION = "net.draronia.wonderlondon.USB_PERMISSION"

    /**
     * Only logs the result; connect decides by polling hasPermission, not by this broadcast.
     */
    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACTION_USB_PERMISSION) {
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                Log.i(TAG, "Permiso USB concedido: $granted")
            }
        }
    }

    /**
     * Runs on the IO dispatcher because the permission wait blocks the thread with Thread.sleep.
     * Returns false if no driver is found, permission is not granted in time, openDevice returns
     * null, or the driver has no ports.
     */
    suspend fun connect(): Boolean = withContext(Dispatchers.IO) {
        context.registerReceiver(
            permissionReceiver,
            IntentFilter(ACTION_USB_PERMISSION),
            Context.RECEIVER_NOT_EXPORTED
        )

        val prober = UsbSerialProber.getDefaultProber()
        val drivers = prober.findAllDrivers(usbManager)

        if (drivers.isEmpty()) {
            Log.w(TAG, "No se encontraron dispositivos USB serial")
            return@withContext false
        }

        // With several serial devices attached, only the first one reported is used.
        val driver = drivers.first()
        device = driver.device

        if (!usbManager.hasPermission(device)) {
            val intent = PendingIntent.getBroadcast(
                context, 0,
                Intent(ACTION_USB_PERMISSION),
                PendingIntent.FLAG_IMMUTABLE
            )
            usbManager.requestPermission(device, intent)
            // Espera hasta unos 5 s a que el usuario conceda el permiso.
            var waited = 0
            // Polls at most 50 times at 100 ms each, so 50 × 100 ms gives the 5000 ms limit.
            while (!usbManager.hasPermission(device) && waited < 50) {
                Thread.sleep(100)
                waited++
            }
            if (!usbManager.hasPermission(device)) return@withContext false
        }

        connection = usbManager.openDevice(device)
        if (connection == null) {
            Log.e(TAG, "Fallo al abrir conexión USB")
            return@withContext false
        }

        // If the driver lists no ports, port stays null and connect returns false, but the opened
        // connection is kept until disconnect.
        port = driver.ports.firstOrNull()?.apply {
            open(connection)
            // Kept as soon as it is open, so disconnect closes it even if the setup below throws.
            this@UsbSerialManager.port = this
            setParameters(SovereignUsbFlasher.BAUD_CANONICAL, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            setDTR(false)
            setRTS(false)
        }
        return@withContext port != null
    }

    /**
     * The flasher gets the same port and connection, so calling disconnect closes them under it.
     */
    fun flasher(): SovereignUsbFlasher? {
        val p = port ?: return null
        val c = connection ?: return null
        return SovereignUsbFlasher(usbManager, c, p)
    }

    fun disconnect() {
        // runCatching absorbs the exception unregisterReceiver throws when the receiver is not
        // registered, such as a second disconnect or one without connect.
        runCatching { context.unregisterReceiver(permissionReceiver) }
        port?.close()
        connection?.close()
        port = null
        connection = null
        device = null
    }

    companion object {
        private const val TAG = "UsbSerialManager"
    }
}
