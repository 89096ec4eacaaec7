/*
 * Fetches metrics JSON from the server at the given base URL and merges it into the shared
 * EscanorState held by the caller.
 */
package net.draronia.wonderlondon.ui.agent

import androidx.compose.runtime.MutableState
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

private suspend fun fetchMetrics(jollyRogersUrl: String, state: MutableState<EscanorState>) {
    val url = URL("$jollyRogersUrl/api/metrics")
    val conn = url.openConnection() as HttpURLConnection
    conn.setRequestProperty("X-BUHONET-Session", "")
    // Timeouts are in milliseconds: 3 s to connect and 5 s to read.
    conn.connectTimeout = 3000
    conn.readTimeout = 5000
    // Any status other than 200 leaves the state untouched, so isConnected is never set to false here.
    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(text)
        // copy keeps the other fields, and absent keys fall back to defaults, so
        // {"gpu":{"temp_c":61}} gives temperature 61, gpuUtil 0 and wireguardStatus OFFLINE.
        state.value = state.value.copy(
            isConnected = true,
            wireguardStatus = json.optString("wireguard", "OFFLINE"),
            temperature = json.optJSONObject("gpu")?.optInt("temp_c", 0) ?: 0,
            gpuUtil = json.optJSONObject("gpu")?.optInt("util_pct", 0) ?: 0,
        )
    }
    conn.disconnect()
}
