// STAND-IN, not the real thing: the "Jolly Rogers" cockpit (:3000) and the WORM gateway (:8080)
// are servers that command other machines and are not rebuilt here. This one plain stand-in
// serves the calls of shared/COCKPIT_API.md on 127.0.0.1 only, from its own memory: the fleet of
// fleet.json, test records it appends, a WORM chain it appends to. For the tests and the start.
package net.draronia.wonderlondon.stubs

import java.io.IOException
import java.net.InetAddress
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.concurrent.thread
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

private typealias Route = (String, RecordedRequest, JSONObject) -> MockResponse

object CockpitStandIn {
    const val HOST = "127.0.0.1"
    const val COCKPIT_PORT = 3000
    const val GATEWAY_PORT = 8080
    val cockpitUrl = "http://$HOST:$COCKPIT_PORT"

    private const val FW_VERSION = "1.5.0"
    // A copy of this object in another Robolectric sandbox (class loader) of this JVM may hold the ports: asked to let go.
    private val RELEASE = "/__standin/release?pid=${ProcessHandle.current().pid()}"
    private val quiet = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
    private val lock = Any()
    private var cockpit: MockWebServer? = null
    private var gateway: MockWebServer? = null
    private var fleet = JSONArray()
    private val recs = HashMap<String, MutableList<JSONObject>>()
    private val sealed = ArrayList<JSONObject>()
    private val hashes = ArrayList<String>()
    private val log = ArrayList<String>()
    private val bodies = HashMap<String, JSONObject>()
    private val tasks = LinkedHashMap<String, Int>()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private val opening = AtomicInteger()
    private var tokens = 0

    @Volatile var firmware: ByteArray = defaultFirmware()
    @Volatile var firmwareVersion: String = FW_VERSION
    @Volatile var gatewayRefuses = false

    fun start() {
        synchronized(lock) {
            if (cockpit == null) cockpit = serve(COCKPIT_PORT, ::cockpitRoute)
            if (gateway == null) gateway = serve(GATEWAY_PORT, ::gatewayRoute)
        }
        reset()
    }

    fun stop() { stopCockpit(); stopGateway() }

    fun stopCockpit() {
        if (sockets.isNotEmpty()) { sockets.forEach { it.close(1001, "cockpit parado") }; sockets.clear(); Thread.sleep(200) }
        opening.set(0)
        val s = synchronized(lock) { cockpit.also { cockpit = null } }
        runCatching { s?.shutdown() }
    }

    fun stopGateway() {
        val s = synchronized(lock) { gateway.also { gateway = null } }
        runCatching { s?.shutdown() }
    }

    fun reset() = synchronized(lock) {
        val text = CockpitStandIn::class.java.getResourceAsStream("/fleet.json")!!.bufferedReader().use { it.readText() }
        fleet = JSONObject(text).getJSONArray("nodes")
        recs.clear(); sealed.clear(); hashes.clear(); log.clear(); bodies.clear(); tasks.clear(); tokens = 0
        firmware = defaultFirmware(); firmwareVersion = FW_VERSION; gatewayRefuses = false
    }

    fun nodes(): JSONArray = synchronized(lock) { JSONArray(fleet.toString()) }
    fun records(nodeId: String): List<JSONObject> = synchronized(lock) { recs[nodeId].orEmpty().map(::copy) }
    fun chain(): List<JSONObject> = synchronized(lock) { sealed.map(::copy) }
    fun requests(): List<String> = synchronized(lock) { log.toList() }
    fun lastBody(path: String): JSONObject? = synchronized(lock) { bodies[path]?.let(::copy) }
    /** Sets the pack voltage the node reports from the next fleet read on. */
    fun setVolts(nodeId: String, v: Double) = synchronized(lock) { node(nodeId)!!.getJSONObject("telemetry").put("lifepo4_voltage", v) }
    /** Sends [json] to every open socket; first waits (up to 5 s) for those still opening. */
    fun pushEvent(json: String) {
        repeat(250) { if (opening.get() > 0) Thread.sleep(20) }
        broadcast(json)
    }
    private fun broadcast(json: String) = sockets.forEach { it.send(json) }
    /** Holds the stand-in's state while [block] runs, so calls that touch it wait (a call "in progress"). */
    fun <T> holding(block: () -> T): T = synchronized(lock, block)

    // ── servers
    private fun serve(port: Int, route: Route): MockWebServer {
        for (attempt in 0 until 50) {
            val s = MockWebServer()
            s.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = handle(request, route)
            }
            try { s.start(InetAddress.getByName(HOST), port); return s } catch (e: IOException) {
                if (attempt == 0) runCatching { URL("http://$HOST:$port$RELEASE").readText() }
                Thread.sleep(100)
            }
        }
        error("puerto $HOST:$port ocupado por otro proceso")
    }

    private fun handle(r: RecordedRequest, route: Route): MockResponse {
        val path = r.path ?: "/"
        if (path.startsWith("/__standin/")) { if (path == RELEASE) thread { stop() }; return MockResponse() }
        val body = runCatching { JSONObject(r.body.readUtf8()) }.getOrNull()
        val p = path.substringBefore('?')
        synchronized(lock) {
            log += "${r.method} $path"
            if (r.method == "POST" && body != null) bodies[p] = body
        }
        return try { route(p, r, body ?: JSONObject()) } catch (e: Exception) { err(500, e.toString()) }
    }

    private fun cockpitRoute(p: String, r: RecordedRequest, b: JSONObject): MockResponse {
        fun q(name: String) = r.requestUrl?.queryParameter(name) ?: ""
        return when {
            p == "/api/health" -> json(obj("status" to "ok"))
            p == "/api/token" -> json(obj("token" to "standin-${synchronized(lock) { ++tokens }}"))
            p == "/api/ilu-ric08/fleet" -> json(obj("nodes" to nodes()))
            p == "/api/ilu-ric08/tests" -> records(q("nodeId")).let { all ->
                json(obj("records" to JSONArray(all.take(q("limit").toIntOrNull() ?: all.size))))
            }
            p == "/api/ilu-ric08/test/once" -> testOnce(b)
            p.startsWith("/api/ilu-ric08/sec/pdf/") -> pdf(URLDecoder.decode(p.substringAfterLast('/'), "UTF-8"))
            p == "/api/ilu-ric08/security/arm" -> arm(b)
            p == "/api/ilu-ric08/secondary" -> secondary(q("nodeId"))
            p == "/api/ota/meta" -> json(obj("version" to firmwareVersion, "size" to firmware.size,
                "sha256" to hex(MessageDigest.getInstance("SHA-256").digest(firmware))))
            p == "/api/ota/firmware" -> MockResponse().setHeader("Content-Type", "application/octet-stream")
                .setBody(Buffer().write(firmware))
            p == "/api/ota/push" -> otaPush(b)
            p == "/api/wifi/push" -> wifiPush(b)
            p == "/api/v1/chat" -> chat("auto", b.optString("prompt"))
            p.startsWith("/api/v1/") && p.endsWith("/chat") -> chat(p.removePrefix("/api/v1/").removeSuffix("/chat"), b.optString("prompt"))
            p == "/api/metrics" -> metrics()
            p == "/api/ws" -> MockResponse().withWebSocketUpgrade(wsListener).also { opening.incrementAndGet() }
            else -> err(404, "sin ruta: $p")
        }
    }

    private fun gatewayRoute(p: String, r: RecordedRequest, b: JSONObject): MockResponse = when (p) {
        "/health" -> json(obj("status" to "ok"))
        "/api/v1/worm/seal" -> seal(b)
        else -> err(404, "sin ruta: $p")
    }

    // ── cockpit calls
    private fun all() = (0 until fleet.length()).map { fleet.getJSONObject(it) }
    private fun node(id: String) = all().firstOrNull { it.optString("nodeId") == id }
    private fun volts(n: JSONObject) = n.getJSONObject("telemetry").optDouble("lifepo4_voltage", 0.0)

    private fun testOnce(b: JSONObject): MockResponse {
        val id = b.optString("nodeId"); val mode = b.optString("mode", "discharge"); val win = b.optInt("windowMs", 30_000)
        val samples = maxOf(1, win / 1000)
        val rec = synchronized(lock) {
            val n = node(id) ?: return unknown(id)
            val v = volts(n); val d = 0.01 * samples
            val rec = obj("mode" to mode, "samples" to samples, "windowMs" to win, "operator" to b.optString("operator"),
                "minVoltV" to round2(if (mode == "charge") v else v - d), "maxVoltV" to round2(if (mode == "charge") v + d else v))
            if (mode != "charge") rec.put("dropLatencyMs", 40 + samples)
            recs.getOrPut(id) { mutableListOf() }.add(0, rec)
            n.getJSONObject("telemetry").put("corte_test", obj("active" to false, "mode" to mode, "samples" to samples))
            rec
        }
        started("ilu-ric08"); finished("ilu-ric08", samples)
        return json(obj("nodeId" to id, "status" to "done", "command" to "TEST_ONCE $mode ${win}ms",
            "note" to "$samples muestras · V ${rec.getDouble("minVoltV")}–${rec.getDouble("maxVoltV")}"))
    }

    private fun arm(b: JSONObject): MockResponse = synchronized(lock) {
        val id = b.optString("nodeId"); val minutes = b.optInt("minutes", 60)
        val n = node(id) ?: return unknown(id)
        n.getJSONObject("telemetry").getJSONObject("sw").put("powerSave", minutes > 0)
        json(obj("nodeId" to id, "status" to if (minutes > 0) "armed" else "disarmed",
            "until" to Instant.now().plus(minutes.toLong(), ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString()))
    }

    private fun secondary(id: String): MockResponse = synchronized(lock) {
        node(id) ?: return unknown(id)
        val o = all().filter { it.optBoolean("online") && it.optString("nodeId") != id }.maxByOrNull(::volts)
        json(obj("nodeId" to id, "proposal" to if (o == null) "sin nodo vecino online: sin cobertura secundaria"
            else "cubrir $id desde ${o.optString("nodeId")} (${volts(o)} V)"))
    }

    private fun otaPush(b: JSONObject): MockResponse {
        val id = b.optString("nodeId")
        synchronized(lock) { (node(id) ?: return unknown(id)).put("firmware", b.optString("version").ifBlank { firmwareVersion }) }
        started("ota"); finished("ota", 1)
        return json(obj("nodeId" to id, "status" to "updated"))
    }

    private fun wifiPush(b: JSONObject): MockResponse = synchronized(lock) {
        val id = b.optString("nodeId")
        if (b.optString("ssid").isBlank()) return err(400, "ssid vacío")
        node(id) ?: return unknown(id)
        json(obj("nodeId" to id, "status" to "wifi enviado"))
    }

    private fun chat(agent: String, prompt: String): MockResponse {
        if ("#error" in prompt) return err(500, "agente $agent caído")
        val words = "Eco de $agent: $prompt".split(Regex("\\s+")).filter { it.isNotEmpty() }
        val sse = (words.map { obj("content" to "$it ", "agent" to agent, "done" to false) } +
            obj("content" to "", "agent" to agent, "done" to true)).joinToString("") { "data: $it\n\n" }
        started(agent); finished(agent, words.size)
        return MockResponse().setHeader("Content-Type", "text/event-stream").setBody(sse)
    }

    private fun metrics(): MockResponse = synchronized(lock) {
        val active = tasks.size; val done = tasks.values.sum(); val util = minOf(100, 12 * active)
        var prev = GENESIS
        val intact = sealed.indices.all { i -> sha256(prev + sealed[i]).also { prev = it } == hashes[i] }
        json(obj("gpu" to obj("util_pct" to util, "vram_used_gb" to 0.75 * minOf(active, 8), "vram_total_gb" to 6.0,
                "temp_c" to 38 + util / 4),
            "system" to obj("cpu_load_pct" to minOf(100, 5 + 3 * done)), "wireguard" to "ONLINE",
            "worm" to obj("blocks" to sealed.size, "status" to if (gateway != null) "ONLINE" else "OFFLINE",
                "integrity" to if (intact) "VERIFIED" else "BROKEN"),
            "agents" to obj("active" to active, "nodes_running" to all().count { it.optBoolean("online") },
                "tasks_completed" to done, "agent_tasks" to tasks.filterKeys { it != "ilu-ric08" && it != "ota" }.values.sum())))
    }

    // A one-page PDF 1.4 (Helvetica, ASCII text) listing the node's test records.
    private fun pdf(id: String): MockResponse {
        val lines = synchronized(lock) {
            val n = node(id) ?: return unknown(id)
            val list = recs[id].orEmpty()
            listOf("Bitacora SEC RIC08 - nodo $id", "Firmware ${n.optString("firmware")} - " +
                (if (n.optBoolean("online")) "online" else "offline"), "Ensayos: ${list.size}", "") +
                list.take(50).map { r -> "${r.optString("mode")}  ${r.optInt("samples")} muestras  V ${r.optDouble("minVoltV")}-" +
                    "${r.optDouble("maxVoltV")}  lat ${r.optInt("dropLatencyMs", -1)} ms" }
        }
        val text = lines.joinToString(" T* ", "BT /F1 11 Tf 14 TL 50 800 Td ", " ET") { l ->
            "(" + l.map { if (it.code in 32..126 && it !in "\\()") it else '?' }.joinToString("") + ") Tj"
        }
        val objs = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Length ${text.length} >>\nstream\n$text\nendstream")
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objs.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = pdf.length
        pdf.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", it)) }
        pdf.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return MockResponse().setHeader("Content-Type", "application/pdf").setBody(Buffer().writeUtf8(pdf.toString()))
    }

    // ── gateway: each sealed body is a block whose hash chains the previous one
    private fun seal(b: JSONObject): MockResponse {
        if (gatewayRefuses) return MockResponse().setResponseCode(500).setBody("gateway: sellado rechazado")
        if (b.length() == 0) return MockResponse().setResponseCode(400).setBody("gateway: cuerpo vacío o no JSON")
        val (id, hash) = synchronized(lock) {
            val hash = sha256((hashes.lastOrNull() ?: GENESIS) + b)
            sealed += b; hashes += hash
            String.format(Locale.ROOT, "blk-%06d", sealed.size) to hash
        }
        broadcast(obj("type" to "worm.appended", "agent" to "gateway",
            "data" to obj("blockId" to id, "eventType" to b.optString("event"))).toString())
        return MockResponse().setHeader("Content-Type", "text/plain").setBody("$id $hash")
    }

    // ── WebSocket /api/ws
    private val wsListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
            opening.decrementAndGet()
            webSocket.send("""{"type":"initial"}""")
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets -= webSocket; webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets -= webSocket }
    }

    private fun started(agent: String) = broadcast(obj("type" to "agent.started", "agent" to agent,
        "timestamp" to Instant.now().toString(), "data" to JSONObject()).toString())

    private fun finished(agent: String, tokens: Int) {
        synchronized(lock) { tasks[agent] = (tasks[agent] ?: 0) + 1 }
        broadcast(obj("type" to "agent.finished", "agent" to agent,
            "data" to obj("latency" to 1, "tokens" to tokens)).toString())
    }

    // ── small helpers
    private val GENESIS = "0".repeat(64)
    private fun obj(vararg kv: Pair<String, Any>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v) } }
    private fun json(o: JSONObject, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(o.toString())
    private fun err(code: Int, msg: String) = json(obj("error" to msg), code)
    private fun unknown(id: String) = err(404, "nodo desconocido: $id")
    private fun copy(o: JSONObject) = JSONObject(o.toString())
    private fun round2(x: Double) = Math.round(x * 100) / 100.0
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun sha256(s: String) = hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()))
    private fun defaultFirmware() = "ILU-RIC08 firmware $FW_VERSION (stand-in)\n".toByteArray() + ByteArray(4096) { (it * 31 + 7).toByte() }
}
