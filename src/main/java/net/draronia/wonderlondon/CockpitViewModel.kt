/*
 * Holds the cockpit screen state in a StateFlow and changes it from background coroutines.
 * Construction starts a health check at once. checkConnection probes the cockpit and the gateway's
 * /health endpoint, onSigned posts a signed operation, and onSignError records a local failure.
 * Every change copies the current state, so fields a step leaves out keep their earlier values.
 */
package net.draronia.wonderlondon

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import net.draronia.wonderlondon.log.AppLogger
import net.draronia.wonderlondon.net.SovereignOkHttp
import okhttp3.OkHttpClient
import okhttp3.Request

class CockpitViewModel : ViewModel() {
    private val net = SovereignOkHttp
    private val _state = MutableStateFlow(CockpitState())
    /**
     * Read-only view for observers; only this class writes through _state.
     */
    val state: StateFlow<CockpitState> = _state

    init {
        AppLogger.d("CockpitViewModel", "Initializing")
        checkConnection()
    }

    fun checkConnection() {
        AppLogger.d("CockpitViewModel", "Checking connection to JOLLYROGERS")
        viewModelScope.launch(Dispatchers.IO) {
            // Set before any network call, so observers can see that a check is in progress.
            _state.update { it.copy(isCheckingConnection = true) }
            try {
                // runCatching turns any thrown error into false, so a cockpit failure never skips
                // the gateway probe.
                val cockpitOk = runCatching { net.checkCockpitHealth() }.getOrDefault(false)
                val gatewayOk = runCatching {
                    val req = Request.Builder().url("${net.gatewayUrl}/health").get().build()
                    // use closes the response; only a 2xx status counts as healthy.
                    OkHttpClient().newCall(req).execute().use { it.isSuccessful }
                }.getOrDefault(false)

                // Connected if either endpoint answers: cockpit down and gateway up still gives
                // isConnected true.
                _state.update { it.copy(
                    isConnected = cockpitOk || gatewayOk,
                    cockpitStatus = cockpitOk,
                    gatewayStatus = gatewayOk,
                    isCheckingConnection = false,
                    jollyRogersUrl = net.cockpitUrl
                ) }
                AppLogger.i("CockpitViewModel", "Connection check: cockpit=$cockpitOk, gateway=$gatewayOk")
            } catch (e: Exception) {
                AppLogger.e("CockpitViewModel", "Connection check failed", e)
                _state.update { it.copy(
                    isConnected = false,
                    isCheckingConnection = false
                ) }
            }
        }
    }

    fun onSigned(payload: String, signatureB64: String) {
        AppLogger.i("CockpitViewModel", "Operation signed, sending to gateway")
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = net.postSignedOperation(payload, signatureB64)
                _state.update { it.copy(
                    lastSign = "OK · ${response.take(24)}"
                ) }
                AppLogger.i("CockpitViewModel", "Operation sealed successfully")
            } catch (e: Exception) {
                AppLogger.e("CockpitViewModel", "Failed to seal operation", e)
                // A null message appears as the text null.
                _state.update { it.copy(lastSign = "ERROR · ${e.message}") }
            }
        }
    }

    fun onSignError(message: String) {
        AppLogger.w("CockpitViewModel", "Sign error: $message")
        // Runs on the caller's thread, so it can race with onSigned; whichever update runs last
        // sets lastSign.
        _state.update { it.copy(lastSign = "ERROR · $message") }
    }
}
