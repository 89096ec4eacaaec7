/*
 * Sets up the logger and the StrongBox keystore, then draws a Compose UI that shows one screen at
 * a time, picked by a string held in remembered state. The side screens get an HTTP base URL built
 * from the remembered settings and return to the cockpit through their onBack. The cockpit screen
 * reads the view model's state flow and passes its actions back into this activity. Confirming a
 * payload opens a biometric prompt tied to a keystore Signature, and the result reaches the view
 * model through onSigned or onSignError.
 */
package net.draronia.wonderlondon

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import net.draronia.wonderlondon.crypto.SovereignKeystore
import net.draronia.wonderlondon.log.AppLogger
import net.draronia.wonderlondon.log.ErrorHandler
import net.draronia.wonderlondon.service.SovereignFlashService
import net.draronia.wonderlondon.ui.AgentChatScreen
import net.draronia.wonderlondon.ui.AppSettings
import net.draronia.wonderlondon.ui.CockpitScreen
import net.draronia.wonderlondon.ui.LogsScreen
import net.draronia.wonderlondon.ui.OtaConfigScreen
import net.draronia.wonderlondon.ui.SettingsScreen
import net.draronia.wonderlondon.ui.TelemetryScreen

/**
 * MainActivity — entry point de la app.
 *
 * Usa `FragmentActivity` porque BiometricPrompt necesita un FragmentActivity
 * para poder adjuntar su DialogFragment interno.
 *
 * ## Pantallas disponibles
 * - cockpit: Conexión, servicio de flasheo, firma de comandos
 * - telemetry: Telemetría
 * - ota: Configuración OTA/WiFi
 * - chat: Chat con el agente
 * - settings: Configuración de IP y puerto
 * - logs: Visor de logs
 */
class MainActivity : FragmentActivity() {

    /**
     * The view model is scoped to this activity and outlives configuration changes. It feeds the
     * cockpit screen and also receives every signing success or error from promptBiometricSign.
     */
    private val vm: CockpitViewModel by viewModels()
    
    // Permission launcher for notifications (API 33+)
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Initialize logging system
        AppLogger.init(filesDir)
        // AppLogger.init must run before this first log call and before any logging in the
        // keystore or the UI, which is why it comes first in onCreate.
        AppLogger.i("MainActivity", "App started")
        
        // Inicializa el keystore StrongBox antes de usarlo
        SovereignKeystore.init(applicationContext)
        // The keystore is set up before setContent, so any later call to newSignatureForAuth finds
        // it ready.
        AppLogger.i("MainActivity", "StrongBox keystore initialized")

        setContent {
            // Plain remember does not survive activity recreation. A rotation therefore returns to
            // "cockpit" and resets appSettings to the AppSettings() defaults.
            var currentScreen by remember { mutableStateOf("cockpit") }
            var appSettings by remember { mutableStateOf(AppSettings()) }

            // Any string not matched below, including the initial "cockpit", falls through to the
            // else branch and shows the cockpit.
            when (currentScreen) {
                "telemetry" -> {
                    val telemetryUrl = "http://${appSettings.jollyRogersIp}:${appSettings.cockpitPort}"
                    TelemetryScreen(
                        jollyRogersUrl = telemetryUrl,
                        onBack = { currentScreen = "cockpit" },
                    )
                }
                "ota" -> {
                    OtaConfigScreen(
                        targetUrl = "http://${appSettings.jollyRogersIp}:${appSettings.cockpitPort}",
                        onBack    = { currentScreen = "cockpit" },
                    )
                }
                "chat" -> {
                    val chatUrl = "http://${appSettings.jollyRogersIp}:${appSettings.cockpitPort}"
                    AgentChatScreen(
                        jollyRogersUrl = chatUrl,
                        onBack  = { currentScreen = "cockpit" },
                    )
                }
                "settings" -> {
                    // onSave only replaces appSettings and logs it. It does not navigate, so the
                    // user leaves through onBack.
                    SettingsScreen(
                        settings = appSettings,
                        onSave = { newSettings ->
                            appSettings = newSettings
                            AppLogger.i("Settings", "Settings updated: ${newSettings.jollyRogersIp}:${newSettings.cockpitPort}")
                        },
                        onBack = { currentScreen = "cockpit" },
                    )
                }
                "logs" -> {
                    LogsScreen(onBack = { currentScreen = "cockpit" })
                }
                else -> {
                    // The state flow is collected only while this branch is composed. Other
                    // screens do not observe cockpit state.
                    val state by vm.state.collectAsState()
                    CockpitScreen(
                        state      = state,
                        onStart    = { startFlashService() },
                        onConfirm  = { payload -> promptBiometricSign(payload) },
                        onReconnect = { vm.checkConnection() },
                        onTelemetry = { 
                            AppLogger.d("Navigation", "Opening telemetry screen")
                            currentScreen = "telemetry" 
                        },
                        onOta       = { 
                            AppLogger.d("Navigation", "Opening OTA/WiFi screen")
                            currentScreen = "ota" 
                        },
                        onSettings  = { 
                            AppLogger.d("Navigation", "Opening settings screen")
                            currentScreen = "settings" 
                        },
                        onLogs      = { 
                            AppLogger.d("Navigation", "Opening logs screen")
                            currentScreen = "logs" 
                        },
                        onChat      = {
                            AppLogger.d("Navigation", "Opening chat screen")
                            currentScreen = "chat"
                        },
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        AppLogger.d("MainActivity", "onStart called")
        // This runs on every onStart, so while the grant is missing a request is launched each
        // time the activity comes to the foreground. The launcher's empty callback means the
        // answer is not acted on.
        requestNotificationPermissionIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        AppLogger.d("MainActivity", "onResume called")
    }

    override fun onPause() {
        super.onPause()
        AppLogger.d("MainActivity", "onPause called")
    }

    override fun onStop() {
        super.onStop()
        AppLogger.d("MainActivity", "onStop called")
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLogger.i("MainActivity", "App destroyed")
    }

    /**
     * Requests POST_NOTIFICATIONS permission for API 33+.
     * Silently checks if already granted, otherwise launches the system request.
     */
    private fun requestNotificationPermissionIfNeeded() {
        // Below API 33 notifications need no runtime grant, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            
            if (!hasPermission) {
                AppLogger.d("MainActivity", "Requesting notification permission")
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    fun startFlashService() {
        AppLogger.i("MainActivity", "Starting flash service")
        try {
            val intent = Intent(this, SovereignFlashService::class.java)
            // An exception thrown when starting the foreground service is passed to ErrorHandler
            // instead of crashing the activity.
            startForegroundService(intent)
        } catch (e: Exception) {
            ErrorHandler.handleException(e, "startFlashService")
        }
    }

    /**
     * Dispara BiometricPrompt con `BiometricPrompt.CryptoObject(signature)`.
     * Cuando el usuario autentica, la Signature se desbloquea y firmamos el
     * payload de comando dentro del callback.
     */
    fun promptBiometricSign(payload: String) {
        AppLogger.d("MainActivity", "Prompting biometric sign")
        val manager = BiometricManager.from(this)
        val authStatus = manager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        )
        // Only BIOMETRIC_STRONG is accepted. Any other status, such as no hardware or nothing
        // enrolled, reports an error to the view model and returns without showing a prompt.
        if (authStatus != BiometricManager.BIOMETRIC_SUCCESS) {
            AppLogger.w("MainActivity", "Biometric authentication not available")
            vm.onSignError("Biometría StrongBox no disponible en este dispositivo")
            return
        }

        // A fresh Signature is made for each prompt. Wrapping it in a CryptoObject means the key
        // becomes usable for signing only after a successful authentication.
        val signature = SovereignKeystore.newSignatureForAuth()
        val crypto = BiometricPrompt.CryptoObject(signature)

        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    AppLogger.i("MainActivity", "Biometric authentication succeeded")
                    // runCatching turns a missing signature or a failed finishSignature into
                    // onSignError. It uses the exception message, or "Error de firma" when that
                    // message is null.
                    runCatching {
                        val sig = result.cryptoObject?.signature
                            ?: error("CryptoObject sin Signature")
                        val signed = SovereignKeystore.finishSignature(sig, payload)
                        vm.onSigned(payload, signed)
                    }.onFailure {
                        AppLogger.e("MainActivity", "Biometric sign failed", it)
                        vm.onSignError(it.message ?: "Error de firma")
                    }
                }
                // Cancellation, the negative button and lockout all arrive here.
                // onAuthenticationFailed is not overridden, so single rejected attempts report
                // nothing while the prompt stays open.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    AppLogger.w("MainActivity", "Biometric auth error: $errString")
                    vm.onSignError("Cancelado · $errString")
                }
            }
        )

        // Device credential is not allowed here, so the builder requires a negative button text.
        // Pressing that button ends in onAuthenticationError.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_prompt_title))
            .setSubtitle(getString(R.string.biometric_prompt_subtitle))
            .setNegativeButtonText("Cancelar")
            .build()

        // authenticate returns at once. The outcome is delivered only through the callback above.
        prompt.authenticate(info, crypto)
    }
}
