package net.draronia.wonderlondon.ui

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cliente HTTP del panel central ILU·RIC08:
 *   - GET  /api/token                    → token de sesión inicial
 *   - GET  /api/ilu-ric08/fleet          → nodos + telemetría + perfil HW
 *   - GET  /api/ilu-ric08/tests?nodeId=  → registro de pruebas (bitácora SEC)
 *   - POST /api/ilu-ric08/test/once      → dispara un ciclo de prueba
 *   - GET  /api/ilu-ric08/sec/pdf/{id}   → descarga + guarda el PDF sellado RIC08
 *   - POST /api/ilu-ric08/security/arm   → arma el modo security del nodo
 *   - GET  /api/ilu-ric08/secondary      → propuesta de cobertura secundaria
 *
 * Sin dependencias externas (HttpURLConnection + org.json del propio SO).
 */
class IluApi(private val baseUrl: String) {

    var token = ""
        private set

    // ── Auth ─────────────────────────────────────────────────────────────
    // Nunca dar fallo permanente: si no hay token, se reintenta solo en cada
    // recarga de la flota.
    fun ensureToken() {
        // A blank token means "not yet obtained", so every call retries the fetch until one
        // succeeds; a failed fetch leaves the token blank instead of throwing.
        if (token.isNotBlank()) return
        token = try {
            val c = URL("$baseUrl/api/token").openConnection() as HttpURLConnection
            c.connectTimeout = 4000; c.readTimeout = 6000
            if (c.responseCode == 200)
                c.inputStream.bufferedReader().use { it.readText() }.trim().let {
                    // The token endpoint may answer with a JSON object holding "token" or with the
                    // bare token text; if the body isn't JSON, the trimmed text itself becomes the
                    // token.
                    runCatching { JSONObject(it).optString("token", "") }.getOrDefault(it)
                }
            else ""
        } catch (_: Exception) { "" }
    }

    // ── Flota ────────────────────────────────────────────────────────────
    fun fleet(): List<IluNodeUi> {
        ensureToken()
        val root = get("/api/ilu-ric08/fleet") ?: return emptyList()
        val arr = root.optJSONArray("nodes") ?: return emptyList()
        val out = mutableListOf<IluNodeUi>()
        for (i in 0 until arr.length()) {
            val n = arr.optJSONObject(i) ?: continue
            val t = n.optJSONObject("telemetry")
            val p = n.optJSONObject("profile")
            val ct = t?.optJSONObject("corte_test")
            val ldr = t?.optJSONObject("ldr")
            val gm = t?.optJSONObject("grid_monitor")
            val th = t?.optJSONObject("th")
            val sw = t?.optJSONObject("sw")
            out += IluNodeUi(
                nodeId = n.optString("nodeId", "—"),
                firmware = n.optString("firmware", "—"),
                online = n.optBoolean("online", false),
                profile = if (p != null)
                    "💡${p.optInt("led", 0)} LED · 🔋${p.optInt("batteries", 0)} bat"
                else "",
                ledState = n.optString("ledState", "—"),
                v = t?.optDouble("lifepo4_voltage", 0.0)?.toFloat() ?: 0f,
                a = t?.optDouble("sallen_key_current", 0.0)?.toFloat() ?: 0f,
                gridCharge = t?.optBoolean("grid_charge", false) ?: false,
                gridPresent = gm?.optBoolean("present", false) ?: false,
                ldrRaw = ldr?.optInt("raw", -1) ?: -1,
                watchdog = t?.optBoolean("watchdog", false) ?: false,
                testActive = ct?.optBoolean("active", false) ?: false,
                testMode = ct?.optString("mode", "discharge") ?: "discharge",
                testSamples = ct?.optInt("samples", 0) ?: 0,
                lastSeen = n.optString("lastSeenAt", "").take(19),
                th = IluNodeUi.Th(
                    lo = th?.optDouble("lo", 0.0)?.toFloat() ?: 0f,
                    hi = th?.optDouble("hi", 0.0)?.toFloat() ?: 0f
                ),
                sw = IluNodeUi.Sw(
                    s1 = sw?.optBoolean("s1", false) ?: false,
                    s2 = sw?.optBoolean("s2", false) ?: false,
                    s3 = sw?.optBoolean("s3", false) ?: false,
                    home = sw?.optBoolean("home", false) ?: false,
                    powerSave = sw?.optBoolean("powerSave", false) ?: false,
                    senPct = if (sw == null || sw.isNull("senPct")) null else sw.optInt("senPct")
                ),
                ts = if (t == null || t.isNull("ts")) null else t.optString("ts")
            )
        }
        // Online nodes come first, then the most recent lastSeen. The timestamp is compared as
        // text, so this is chronological only while every node reports the same fixed-width
        // format; the cut to 19 characters drops any fractional seconds or zone suffix.
        return out.sortedWith(compareByDescending<IluNodeUi> { it.online }.thenByDescending { it.lastSeen })
    }

    /** Últimas N pruebas de un nodo (bitácora SEC). */
    fun testsFor(nodeId: String, limit: Int = 6): JSONArray {
        // The node id is URL-encoded because it goes into the query string; limit is sent as
        // given, with no clamping.
        val root = get("/api/ilu-ric08/tests?nodeId=${URLEncoder.encode(nodeId, "UTF-8")}&limit=$limit") ?: return JSONArray()
        return root.optJSONArray("records") ?: JSONArray()
    }

    /** Encola un ciclo de prueba en el nodo. */
    fun triggerTest(nodeId: String, mode: String, windowMs: Int): String {
        ensureToken()
        val body = JSONObject()
            .put("nodeId", nodeId)
            .put("mode", mode)
            .put("windowMs", windowMs)
            .put("operator", "WonderLondon APK")
        return post("/api/ilu-ric08/test/once", body)
    }

    /**
     * Descarga el PDF de bitácora SEC sellado y lo guarda en
     * files/ de la app. Devuelve una línea de estado legible.
     */
    fun requestSecBitacora(nodeId: String, context: Context): String {
        ensureToken()
        val c = try {
            val u = URL("$baseUrl/api/ilu-ric08/sec/pdf/${URLEncoder.encode(nodeId, "UTF-8")}")
            val conn = u.openConnection() as HttpURLConnection
            conn.setRequestProperty("X-BUHONET-Session", token)
            // The read timeout is far longer than for the other calls, because the server stamps
            // and sends the whole PDF inside this one response.
            conn.connectTimeout = 4000; conn.readTimeout = 90000
            conn.requestMethod = "GET"
            conn
        } catch (e: Exception) {
            return "error: ${e.message}"
        }
        return try {
            val code = c.responseCode
            if (code != 200) {
                // A non-200 answer returns the server's error body as the status line, or "HTTP
                // <code>" when there is none; no file is written in that case.
                val err = c.errorStream?.bufferedReader()?.readText() ?: "HTTP $code"
                return "❌ $code: $err"
            }
            val bytes = c.inputStream.use { it.readBytes() }
            // One file per node id, so downloading again for the same node overwrites the previous
            // PDF. The raw id goes into the file name.
            val f = File(context.filesDir, "bitacora-sec-ric08-$nodeId.pdf")
            f.writeBytes(bytes)
            "✅ Bitácora SEC generada y sellada (WORM) · ${bytes.size / 1024} KB → ${f.name}\nComparte el archivo desde la carpeta de la app."
        } catch (e: Exception) {
            "❌ ${e.message}"
        } finally { c.disconnect() }
    }

    /** Última línea de estado de [testState]. */
    var lastTestStatus = ""
        private set

    /** Emite un test (modo y ventana tal como los elige la tarjeta RIC-N08) fuera del hilo principal. */
    suspend fun testState(nodeId: String, mode: String, window: Int): Result<String> = withContext(Dispatchers.IO) {
        runCatching { triggerTest(nodeId, mode, window).also { lastTestStatus = it } }
    }

    /** Última propuesta de cobertura secundaria recibida (null hasta la primera). */
    var lastSecondaryResult: String? = null
        private set

    /** Propuesta de cobertura secundaria del nodo (solo lectura). */
    suspend fun secondary(nodeId: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            ensureToken()
            val root = get("/api/ilu-ric08/secondary?nodeId=${URLEncoder.encode(nodeId, "UTF-8")}")
                ?: error("sin respuesta del Cockpit")
            root.optString("proposal", "").also { lastSecondaryResult = it }
        }
    }

    /** URL del PDF de bitácora SEC del nodo en el panel. */
    fun secDashboardUrl(nodeId: String): String =
        "$baseUrl/api/ilu-ric08/sec/pdf/${URLEncoder.encode(nodeId, "UTF-8")}"

    /** Arma el modo security (powerSave) del nodo durante [minutes] minutos. */
    fun armSecurity(nodeId: String, minutes: Int): String {
        ensureToken()
        return post("/api/ilu-ric08/security/arm", JSONObject().put("nodeId", nodeId).put("minutes", minutes)) { j ->
            "🛡️ ${j?.optString("nodeId", nodeId) ?: nodeId} · ${j?.optString("status", "") ?: ""} · hasta ${j?.optString("until", "—") ?: "—"}"
        }
    }

    // ── primitivas ───────────────────────────────────────────────────────
    // Las lecturas NUNCA lanzan: ante cualquier fallo devuelven estado vacío.

    private fun get(path: String): JSONObject? = try {
        val c = URL(baseUrl + path).openConnection() as HttpURLConnection
        c.setRequestProperty("X-BUHONET-Session", token)
        c.connectTimeout = 4000; c.readTimeout = 8000
        // Any status other than 200, a network failure or a body that isn't JSON all give null, so
        // callers fall back to an empty list or array.
        if (c.responseCode == 200) JSONObject(c.inputStream.bufferedReader().use { it.readText() }) else null
    } catch (_: Exception) { null }

    /** POST con la sesión; [ok] da el texto de una respuesta 2xx a partir de su JSON. */
    internal fun post(
        path: String,
        body: JSONObject,
        ok: (JSONObject?) -> String = { j ->
            "✅ OK · ${j?.optString("nodeId", "")} · ${j?.optString("status", "")} · " +
                    "${j?.optString("command", "") ?: ""}\n${j?.optString("note", "") ?: ""}"
        },
    ): String {
        return try {
            val c = URL(baseUrl + path).openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.setRequestProperty("X-BUHONET-Session", token)
            c.setRequestProperty("Content-Type", "application/json")
            c.doOutput = true
            c.connectTimeout = 5000; c.readTimeout = 12000
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // Error statuses are read from errorStream, which can be null; the body then counts as
            // empty text.
            val text = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            val j = runCatching { JSONObject(text) }.getOrNull()
            if (code in 200..299) ok(j)
            else "❌ HTTP $code · ${j?.optString("error", text.take(120)) ?: text.take(120)}"
        } catch (e: Exception) {
            "❌ Error: ${e.message ?: "sin conexión"}"
        }
    }
}
