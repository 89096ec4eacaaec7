package net.draronia.wonderlondon.ui

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Cliente OTA / WiFi del Cockpit:
 *   - GET  /api/ota/meta      → {version, size, sha256} del firmware que guarda
 *   - GET  /api/ota/firmware  → los bytes de ese firmware (flasheo por USB)
 *   - POST /api/ota/push      → actualiza un nodo a esa versión (sin cable)
 *   - POST /api/wifi/push     → credenciales WiFi al chip
 *
 * La sesión es el token de [IluApi] (cabecera X-BUHONET-Session); los nodos llegan por
 * [IluApi.fleet].
 */
class OtaApi(private val baseUrl: String) {

    /**
     * Shares baseUrl and supplies the session token for every request.
     */
    private val ilu = IluApi(baseUrl)

    /** Metadatos del firmware; ante un fallo, un objeto con solo "error". */
    fun meta(): JSONObject = try {
        val c = open("/api/ota/meta")
        c.connectTimeout = 4000; c.readTimeout = 8000
        // Any non-200 reply or thrown error, token failures included, becomes {"error": ...}
        // instead of propagating.
        if (c.responseCode == 200) JSONObject(c.inputStream.bufferedReader().use { it.readText() })
        else JSONObject().put("error", "HTTP ${c.responseCode}")
    } catch (e: Exception) {
        JSONObject().put("error", e.message ?: "sin conexión")
    }

    /** Bytes del firmware. Bloquea: llamar fuera del hilo principal. Lanza si no hay 200. */
    fun firmware(): ByteArray {
        val c = open("/api/ota/firmware")
        // The read timeout is 60 s because the whole image is read in one go.
        c.connectTimeout = 4000; c.readTimeout = 60000
        try {
            val code = c.responseCode
            // The error body is added to the message when present; otherwise nothing follows the
            // colon.
            if (code != 200) throw IOException("HTTP $code: ${c.errorStream?.bufferedReader()?.readText() ?: ""}")
            return c.inputStream.use { it.readBytes() }
        } finally { c.disconnect() }
    }

    /** Actualiza el nodo a la versión que guarda el Cockpit. */
    fun push(nodeId: String): String {
        // If meta fails, an empty version is sent.
        val version = meta().optString("version", "")
        return post("/api/ota/push", JSONObject().put("nodeId", nodeId).put("version", version))
    }

    /** Envía SSID, clave y host al nodo; el Cockpit rechaza un SSID en blanco. */
    fun wifi(nodeId: String, ssid: String, pass: String, host: String): String =
        post("/api/wifi/push", JSONObject()
            .put("nodeId", nodeId).put("ssid", ssid).put("pass", pass).put("host", host))

    // ── primitivas ───────────────────────────────────────────────────────

    private fun open(path: String): HttpURLConnection {
        // Checked before every request so the header carries a current token.
        ilu.ensureToken()
        val c = URL(baseUrl + path).openConnection() as HttpURLConnection
        c.setRequestProperty("X-BUHONET-Session", ilu.token)
        return c
    }

    private fun post(path: String, body: JSONObject): String {
        ilu.ensureToken()
        return ilu.post(path, body) { j -> "✅ OK · ${j?.optString("nodeId", "")} · ${j?.optString("status", "")}" }
    }
}
