package net.draronia.wonderlondon.ui.agent

import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Reads the WORM chain's figures from the cockpit's metrics. Blocking: the caller runs it on IO.
 * Any status other than 200 leaves the state unchanged; a failure to connect throws.
 */
internal fun fetchLadybitx(jollyRogersUrl: String, state: MutableState<LadybitxState>) {
    val conn = URL("$jollyRogersUrl/api/metrics").openConnection() as HttpURLConnection
    conn.setRequestProperty("X-BUHONET-Session", "")
    // After 3 s to connect or 5 s waiting on a read, the blocking call throws
    // SocketTimeoutException.
    conn.connectTimeout = 3000
    conn.readTimeout = 5000
    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
        // A missing "worm" object or key falls back to UNKNOWN and 0 blocks, while isConnected
        // still turns true.
        val worm = JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optJSONObject("worm")
        // copy keeps every field not listed here.
        state.value = state.value.copy(
            isConnected = true,
            wormStatus = worm?.optString("status", "UNKNOWN") ?: "UNKNOWN",
            wormBlocks = worm?.optInt("blocks", 0) ?: 0,
            integrityStatus = worm?.optString("integrity", "UNKNOWN") ?: "UNKNOWN",
        )
    }
    conn.disconnect()
}
