package net.draronia.wonderlondon.ui.agent

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Reads the agents' counts and the load from the cockpit's metrics and hands a fresh state to
 * onState. Blocking: the caller runs it on IO. Any status other than 200 calls nothing; a failure
 * to connect throws.
 */
internal fun fetchNamaah(jollyRogersUrl: String, onState: (NamaahState) -> Unit) {
    val conn = URL("$jollyRogersUrl/api/metrics").openConnection() as HttpURLConnection
    conn.setRequestProperty("X-BUHONET-Session", "")
    conn.connectTimeout = 3000
    conn.readTimeout = 5000
    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
        // The whole body is parsed at once; a body that is not a JSON object throws JSONException.
        val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        // agents, system and gpu are read separately, and a missing one zeroes only its own
        // fields.
        val agents = json.optJSONObject("agents")
        // A whole new state is built rather than a copy, so any field absent from the response
        // becomes 0, not its earlier value.
        onState(
            NamaahState(
                isConnected = true,
                activeAgents = agents?.optInt("active", 0) ?: 0,
                nodesRunning = agents?.optInt("nodes_running", 0) ?: 0,
                tasksCompleted = agents?.optInt("tasks_completed", 0) ?: 0,
                agentTasks = agents?.optInt("agent_tasks", 0) ?: 0,
                cpuLoad = json.optJSONObject("system")?.optInt("cpu_load_pct", 0) ?: 0,
                gpuTemp = json.optJSONObject("gpu")?.optInt("temp_c", 0) ?: 0,
            )
        )
    }
    conn.disconnect()
}
