/*
 * Fetches a metrics endpoint on the IO dispatcher and, on a 200 reply, marks the shared EccoState
 * online and copies GPU and CPU figures from the JSON body into it.
 */
package net.draronia.wonderlondon.ui.agent

import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun fetchEccoMetrics(jollyRogersUrl: String, state: MutableState<EccoState>) {
    withContext(Dispatchers.IO) {
        val url = URL("$jollyRogersUrl/api/metrics")
        val connection = url.openConnection() as HttpURLConnection
        connection.setRequestProperty("X-BUHONET-Session", "")
        // Timeouts are in milliseconds, so 3 s to connect and 5 s to read.
        connection.connectTimeout = 3000
        connection.readTimeout = 5000

        // Any status other than 200 leaves the state unchanged, including isConnected and
        // systemStatus.
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            // The use call closes the reader after the whole body is read as one string.
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(response)
            // Missing fields fall back to defaults, so a body without "gpu" gives gpuUtil 0,
            // vramUsed 0 and vramTotal 6.
            setEccoState(state, eccoStateOf(state).copy(
                isConnected = true,
                systemStatus = "ONLINE",
                gpuUtil = json.optJSONObject("gpu")?.optInt("util_pct", 0) ?: 0,
                vramUsed = json.optJSONObject("gpu")?.optDouble("vram_used_gb", 0.0)?.toFloat() ?: 0f,
                vramTotal = json.optJSONObject("gpu")?.optDouble("vram_total_gb", 6.0)?.toFloat() ?: 6f,
                cpuLoad = json.optJSONObject("system")?.optInt("cpu_load_pct", 0) ?: 0
            ))
        }
        connection.disconnect()
    }
}
