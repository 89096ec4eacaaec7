/*
 * Shows live telemetry for battery nodes fetched through IluApi, and lets the user select a node,
 * run a battery test on it and trigger a security test. A polling loop refreshes the node list
 * every three seconds and appends the selected node's voltage and current to two bounded history
 * lists. A second effect reloads the latest test record whenever the selection changes and turns
 * it into a state-of-health estimate. All of this lives in remembered Compose state, so the
 * scrolling card list recomposes from it. The small composables at the end of the file give every
 * card the same styling and draw the voltage and current chart.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val FRESH_MS = 60_000L  // nodo fresco: muestra en últimos 60s
private const val MAX_POINTS = 60     // historial curva V/A

/**
 * File-level copy of the cyan colour, used by LiveCurveChart, which cannot see the locals declared
 * inside TelemetryScreen.
 */
private val cyan = Color(0xFF06B6D4)

@Composable
fun TelemetryScreen(
    jollyRogersUrl: String = "http://192.168.1.92:3000",
    onBack: () -> Unit = {}
) {
    // Trailing slashes are removed, so a URL ending in "/" gives the same base as one without it.
    // The client is remembered without a key, so a later change to jollyRogersUrl keeps the first
    // client.
    val api = remember { IluApi(jollyRogersUrl.trimEnd('/')) }
    var nodes by remember { mutableStateOf<List<IluNodeUi>>(emptyList()) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var connected by remember { mutableStateOf(false) }
    var lastUpdate by remember { mutableStateOf("—") }
    var testResult by remember { mutableStateOf("") }
    var testBusy by remember { mutableStateOf(false) }
    var secResult by remember { mutableStateOf("") }
    var secBusy by remember { mutableStateOf(false) }
    // Only "discharge" and "charge" are ever assigned; the string is passed unchanged to
    // runBatteryTest.
    var testMode by remember { mutableStateOf("discharge") }  // "discharge" | "charge"
    // Duration in seconds, chosen from the 30/60/120/300 buttons and passed to runBatteryTest.
    var testWindow by remember { mutableStateOf(30) }
    val scope = rememberCoroutineScope()
    var soh by remember { mutableStateOf<String?>(null) }
    var lastTest by remember { mutableStateOf<String?>(null) }
    // vHist and aHist are only appended together, so equal indices belong to the same poll sample.
    val vHist = remember { mutableStateListOf<Float>() }
    val aHist = remember { mutableStateListOf<Float>() }

    val BgDark = Color(0xFF1B1F2E)
    val YellowReserve = Color(0xFFD4AF37)
    val OrangeAmber = Color(0xFFF59E0B)
    val Green = Color(0xFF10B981)
    val Red = Color(0xFFEF4444)
    val Cyan = Color(0xFF06B6D4)

    // The Unit key starts this loop once; it runs until the screen leaves composition, which
    // cancels the delay and ends it.
    LaunchedEffect(Unit) {
        while (true) {
            // The fetch runs on the IO dispatcher so network work stays off the main thread. An
            // empty result is treated as a lost connection.
            val fresh = withContext(Dispatchers.IO) { fetchNodes(api) }
            if (fresh.isNotEmpty()) {
                nodes = fresh
                connected = true
                // The timestamp only advances on a successful fetch, so after a failed poll the
                // header still shows the last good time.
                lastUpdate = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
                // Mantener la selección si sigue presente; si no, elegir el primer nodo online
                val current = selectedId?.let { id -> fresh.firstOrNull { it.nodeId == id } }
                    ?: fresh.firstOrNull { it.online } ?: fresh.first()
                // The selection changes only when it is unset or has disappeared. For example, if
                // the selected node is missing and the fetch returns [A offline, B online], the
                // selection moves to B; if every node is offline it moves to A, the first.
                if (selectedId == null || fresh.none { it.nodeId == selectedId }) selectedId = current.nodeId
                // The node is looked up again after a possible change of selection, so the sample
                // is always taken from the node now selected.
                val cur = fresh.firstOrNull { it.nodeId == selectedId }
                if (cur != null) {
                    vHist.add(cur.v); aHist.add(cur.a)
                    // Each list is capped at MAX_POINTS: the 61st sample pushes out index 0 and
                    // the chart scrolls forward.
                    while (vHist.size > MAX_POINTS) vHist.removeAt(0)
                    while (aHist.size > MAX_POINTS) aHist.removeAt(0)
                }
            } else connected = false
            // The fetch time adds to this delay, so one cycle lasts three seconds plus the fetch.
            delay(3_000)
        }
    }
    // Cargar SOH real cuando cambia el nodo seleccionado
    LaunchedEffect(selectedId) {
        // The effect is keyed on selectedId, so a new selection cancels any unfinished load and
        // starts again; a null selection loads nothing.
        val id = selectedId ?: return@LaunchedEffect
        // Clearing both values first makes the cards show "cargando…" and "—" until the new record
        // arrives.
        soh = null; lastTest = null
        val recs = withContext(Dispatchers.IO) { fetchRecs(api, id) }
        // Only the first record in the JSON array is read.
        if (recs.length() > 0) {
            val r = recs.optJSONObject(0)
            val mode = r.optString("mode", "?")
            val samples = r.optInt("samples", 0)
            val minV = r.optDouble("minVoltV", 0.0); val maxV = r.optDouble("maxVoltV", 0.0)
            // -1 is the fallback when the field is missing, and it is shown as "—" rather than as
            // a latency.
            val lat = r.optInt("dropLatencyMs", -1)
            lastTest = "$mode · $samples muestras · V ${"%.2f".format(minV)}–${"%.2f".format(maxV)} · lat ${if (lat >= 0) "${lat}ms" else "—"}"
            // SOH: voltaje mínimo por batería según la cantidad indicada en el perfil del nodo
            val profile = nodes.firstOrNull { it.nodeId == id }?.profile
            // The battery count is read from the profile text, e.g. "4 bat LiFePO4" gives 4. A
            // missing node, no match or a non-integer gives 1.
            val batCount = profile?.let { Regex("(\\d+) bat").find(it) }?.groupValues?.get(1)?.toIntOrNull() ?: 1
            // Worked example: minV 13.0 with 4 batteries gives 3.25 V per cell, and (3.25 − 3.0) /
            // 0.55 × 100 ≈ 45, so the card shows "≈ 45%". Values outside the range are clamped to
            // 0 or 100.
            val perCellV = minV / batCount
            // Heurística: 3.0 V por celda = 0%, 3.55 V por celda = 100%
            val est = ((perCellV - 3.0) / 0.55 * 100).coerceIn(0.0, 100.0)
            // A record with zero samples is reported as having no tests, even though a record
            // exists.
            soh = if (samples > 0) "≈ ${"%.0f".format(est)}% (V min/celda ${"%.2f".format(perCellV)}V)" else "sin ensayos aún"
        } else { soh = "sin ensayos aún" }
    }

    // Recomputed on every recomposition from the current list and selection; it is null until the
    // first successful poll.
    val selected = nodes.firstOrNull { it.nodeId == selectedId }

    // The theme only sets the primary colour; the card and text colours below are set explicitly.
    MaterialTheme(colorScheme = darkColorScheme(primary = YellowReserve)) {
        Surface(modifier = Modifier.fillMaxSize(), color = BgDark) {
            Column(modifier = Modifier.fillMaxSize().background(BgDark)) {
                // ── CABECERA ──
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("⚓", fontSize = 24.sp)
                        Column {
                            Text("MONITOR IN LON", color = YellowReserve, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                            Text("${jollyRogersUrl} · $lastUpdate", color = Color.Gray, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                        }
                    }
                    Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E1E28))) {
                        Text("← Volver", color = Color.White, fontSize = 11.sp)
                    }
                }

                // The cards that need a node are added only while `selected` is non-null; the
                // connection card and the access panel are always present.
                LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {

                    // ── ESTADO DE CONEXIÓN ──
                    item {
                        // The checks run in order, so a failed fetch reports DESCONECTADO even
                        // when the previous list had online nodes.
                        val (label, color) = when {
                            !connected -> "DESCONECTADO" to Red
                            nodes.none { it.online } -> "SIN NODOS ONLINE" to OrangeAmber
                            else -> "CONECTADO · ${nodes.count { it.online }} NODOS" to Green
                        }
                        TelemetryCard("ESTADO DE CONEXIÓN", "📡", color) {
                            Text(label, color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                            Text("jolly-rogers-ws :3000 · polling 3s · última: $lastUpdate", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                        }
                    }

                    // ── SELECTOR DE NODO ──
                    if (nodes.isNotEmpty()) item {
                        // The inner list has a fixed 110 dp height. A vertically scrolling
                        // LazyColumn nested inside another one needs a bounded height, otherwise
                        // Compose fails to measure it.
                        TelemetryCard("NODO ACTIVO", "🔒", YellowReserve) {
                            // Lista simple de nodos
                            LazyColumn(modifier = Modifier.fillMaxWidth().height(110.dp)) {
                                // Tapping a row sets selectedId. That restarts the test-record
                                // effect, and from the next poll onward the history lists receive
                                // that node's samples.
                                items(nodes) { n ->
                                    val sel = n.nodeId == selectedId
                                    // The modifier order matters here: the first 2 dp padding sits
                                    // outside the highlight, and the 8 dp padding sits inside the
                                    // clickable, highlighted area.
                                    Row(
                                        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)
                                            .background(if (sel) YellowReserve.copy(alpha=0.15f) else Color.Transparent)
                                            .clickable { selectedId = n.nodeId }
                                            .padding(8.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        Text(n.profile, color = if (sel) YellowReserve else Color.White, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                                        Text(n.nodeId, color = Color.Gray, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                                    }
                                }
                            }
                        }
                    }

                    // ── DIAGNÓSTICO EN VIVO DEL NODO ACTIVO ──
                    selected?.let { sn -> item {
                        // The first matching band wins: 11.8 V is amber, 12.6 V is green, 13.5 V
                        // is near-white and 14.4 V or more uses the reserve yellow. A reading of 0
                        // or below is grey.
                        val vColor = when {
                            sn.v <= 0 -> Color.Gray; sn.v < 11.5f -> Red; sn.v < 12.0f -> OrangeAmber; sn.v < 13.0f -> Green
                            sn.v < 14.4f -> Color(0xFFF8F9FA); else -> YellowReserve
                        }
                        // Offline is tested before the voltage, so an offline node is labelled
                        // OFFLINE whatever its last voltage was.
                        val state = when {
                            !sn.online -> "📡 OFFLINE"; sn.v <= 0 -> "—"
                            sn.v < 11.5f -> "⚠️ CRÍTICO"; sn.v < 12.0f -> "⚡ BAJO"; else -> "✅ NOMINAL"
                        }
                        TelemetryCard("DIAGNÓSTICO · ${sn.profile}", "⚡", Cyan) {
                            Text("${"%.2f".format(sn.v)} V", color = vColor, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                            Text(state, color = vColor, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                            Spacer(Modifier.height(6.dp))
                            // The sign picks the suffix and only the magnitude is printed: -2.5
                            // shows "2.5 A AMB" and 0.8 shows "0.8 A SRC".
                            TelemetryStatusRow("Corriente", if (sn.a < 0) "${"%.1f".format(-sn.a)} A AMB" else "${"%.1f".format(sn.a)} A SRC")
                            TelemetryStatusRow("Umbral cargador", "${sn.th.lo} / ${sn.th.hi} V")
                            TelemetryStatusRow("Estado cargador", "SW ${if (sn.sw.s1) "ON" else "OFF"} · MOT ${if (sn.sw.s2) "ON" else "OFF"}")
                            // A node with no sample timestamp shows "—".
                            TelemetryStatusRow("Última muestra", sn.ts ?: "—")
                            TelemetryStatusRow("Online", if (sn.online) "SÍ" else "NO")
                        }
                    } }

                    // ── GRÁFICO DE CURVA EN VIVO (historial de la sesión) ──
                    selected?.let { sn -> item {
                        TelemetryCard("CURVA DE DESCARGA (sesión)", "📈", YellowReserve) {
                            // Draws the shared session history of up to MAX_POINTS samples.
                            LiveCurveChart(vHist, aHist)
                        }
                    } }

                    // ── ESTADO DE SALUD (SOH) ──
                    selected?.let { sn -> item {
                        TelemetryCard("ESTADO DE SALUD (SOH)", "🔋", Green) {
                            // null means the record is still loading; the effect sets either an
                            // estimate or "sin ensayos aún".
                            Text(soh ?: "cargando…", color = Green, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                            Text("Estimación por V mínimo del último ensayo", color = Color.Gray, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                            Spacer(Modifier.height(4.dp))
                            TelemetryStatusRow("Último ensayo", lastTest ?: "—")
                        }
                    } }

                    // ── TEST DE BATERÍA (DESCARGA o CARGA) ──
                    selected?.let { sn -> item {
                        // The running state comes from the result text's hourglass prefix, and
                        // that flag disables the start button below.
                        val testing = testResult.startsWith("⏳")
                        TelemetryCard("TEST DE BATERÍA (auto)", "🧪", OrangeAmber) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                                ModeChip(text = "📉 DESCARGA", selected = testMode == "discharge", color = OrangeAmber, modifier = Modifier.weight(1f)) { testMode = "discharge" }
                                ModeChip(text = "⚡ CARGA", selected = testMode == "charge", color = Cyan, modifier = Modifier.weight(1f)) { testMode = "charge" }
                            }
                            Text(
                                if (testMode == "discharge") "Descarga controlada hasta el CORTE del harness (cable ÁMBAR). Mide las caídas reales de Jupiter Wonder deslumbrando."
                                else "Carga hasta tensión objetivo (inversor/alternador). Alimentá por el cable MARRÓN.",
                                color = Color.Gray, fontSize = 9.sp, fontFamily = FontFamily.Monospace
                            )
                            Spacer(Modifier.height(6.dp))
                            // Selector de ventana
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text("Duración:", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                                // Labels under 60 s are shown in seconds and the rest in whole
                                // minutes: 30 → "30s", 120 → "2m", 300 → "5m".
                                listOf(30, 60, 120, 300).forEach { w ->
                                    Button(onClick={testWindow=w}, colors=ButtonDefaults.buttonColors(containerColor=if(testWindow==w) YellowReserve else Color(0xFF1E1E28)), contentPadding = PaddingValues(horizontal=8.dp, vertical=2.dp)) {
                                        Text(if(w<60) "${w}s" else "${w/60}m", color=if(testWindow==w) BgDark else Color.White, fontSize=9.sp)
                                    }
                                }
                            }
                            Spacer(Modifier.height(6.dp))
                            // The in-progress text is set before launching, so the button is
                            // disabled at once. The coroutine belongs to the composition scope and
                            // is cancelled if the screen is left.
                            Button(
                                onClick = {
                                    testBusy = true; testResult = "⏳ Test de ${if(testMode=="charge") "CARGA" else "DESCARGA"} en curso…"
                                    scope.launch {
                                        // The node id and the mode and window are read when the
                                        // button is pressed; later changes do not affect a test
                                        // that is already running.
                                        val r = runBatteryTest(api, selectedId!!, testMode, testWindow)
                                        testResult = r
                                        testBusy = false
                                    }
                                },
                                enabled = !testing,
                                colors = ButtonDefaults.buttonColors(containerColor = if(testMode=="charge") Cyan else OrangeAmber, contentColor = BgDark),
                                modifier = Modifier.fillMaxWidth()
                            ) { Text(if (testing) "⏳ En curso…" else "INICIAR ${if(testMode=="charge") "TEST DE CARGA" else "TEST DE DESCARGA"}", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                            if (testResult.isNotEmpty()) {
                                Spacer(Modifier.height(8.dp))
                                // The colour follows the message prefix: a check mark is green,
                                // the hourglass amber and anything else red.
                                Text(testResult, color = if(testResult.startsWith("✅")) Green else if(testResult.startsWith("⏳")) OrangeAmber else Red, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                            }
                        }
                    } }

                    // ── TEST DE SECURITY (anti-robo / MATATANGO) ──
                    selected?.let { sn -> item {
                        // A missing senPct becomes -1, and only values of 0 or more count as
                        // calibrated.
                        val senPct = sn.sw.senPct ?: -1
                        val calibrated = senPct >= 0
                        TelemetryCard("TEST DE SECURITY", "🛡️", Green) {
                            // These rows show the node's s3, home and powerSave flags as read in
                            // the last poll.
                            TelemetryStatusRow("Parte digital", if (sn.sw.s3) "🔔 ALARMA ACTIVA (D34)" else "✅ Normal (D34)")
                            TelemetryStatusRow("Acelerómetro", if (sn.sw.home) "⚠️ MOVIMIENTO (D35)" else "🧘 Quieto (D35)")
                            TelemetryStatusRow("Modo", if (sn.sw.powerSave) "💤 ARMADO" else "📡 ACTIVO (armar manual)")
                            // Parte sensible = ADC GPIO32 (ángulo cable, antena magnética, vibración)
                            if (calibrated) {
                                TelemetryStatusRow("Parte sensible (G32)", "⚠️ MÚLTIPLE SENSOR — pct ${senPct}%")
                                TelemetryStatusRow("Sugerencia", "umbral calibrado · situar el sensor en la zona caliente")
                            } else {
                                TelemetryStatusRow("Parte sensible (G32)", "⚠️ CALIBREME — pct -1%")
                                TelemetryStatusRow("Sugerencia", "elevar ±0.5cm / \"antena magnética\" (auriculares) / vibración")
                            }
                            Spacer(Modifier.height(6.dp))
                            Button(
                                onClick = {
                                    secBusy = true; secResult = "⏳ Testeando armado…"
                                    scope.launch {
                                        // After the security call returns, the node list is
                                        // fetched once more so the card shows the new powerSave
                                        // flag without waiting for the next poll.
                                        val r = sendSecurityTest(api, selectedId!!)
                                        secResult = r; secBusy = false
                                        // Refrescar nodos para ver el cambio de powerSave
                                        withContext(Dispatchers.IO) { val f=fetchNodes(api); if(f.isNotEmpty()) nodes=f }
                                    }
                                }, colors = ButtonDefaults.buttonColors(containerColor = Green, contentColor = BgDark), modifier = Modifier.fillMaxWidth()
                            ) { Text(if(secBusy) "⏳ Armando…" else "🛡️ ARMAR SECURITY AHORA (60min)", fontSize=11.sp, fontWeight=FontWeight.Bold) }
                            // Only a result beginning with the shield emoji is shown in green; any
                            // other text is red.
                            if (secResult.isNotEmpty()) { Spacer(Modifier.height(6.dp)); Text(secResult, color=if(secResult.startsWith("🛡️")) Green else Red, fontSize=10.sp, fontFamily=FontFamily.Monospace) }
                        }
                    } }

                    // ── INFO DE CONEXIÓN ──
                    item {
                        // Fixed information card; only the first row depends on state, the URL
                        // passed in.
                        TelemetryCard("PANEL DE ACCESO", "🌐", Color(0xFF4CAF50)) {
                            TelemetryStatusRow("Celular", jollyRogersUrl)
                            TelemetryStatusRow("Ruta", "jolly-rogers:3000 proxy → ILU :3000")
                            TelemetryStatusRow("APK", "telemetria-1.1.apk (esta app)")
                            Text("Cable → WiFi de control → esta app lee nodos en vivo", color = Color.Gray, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                        }
                    }
                }

                // FOOTER
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("⚓ Draronia BMS", color = Color.Gray, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                    // The footer button calls the same onBack callback as the header's back
                    // button.
                    Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = YellowReserve, contentColor = BgDark)) {
                        Text("● HOME", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Uses the same voltage bands as the diagnostic card's state label, but returns an empty string
 * for 0 V or below and does not look at the online flag.
 */
fun batteryState(v: Float) = when { v<=0f -> ""; v<11.5f -> "⚠️ CRÍTICO"; v<12.0f -> "⚡ BAJO"; else -> "✅ NOMINAL" }


// ── UI: helpers compartidos ──────────────────────────────────────────────
@Composable
internal fun TelemetryCard(title: String, icon: String, color: Color, content: @Composable ColumnScope.() -> Unit) {
    // Wraps the caller's content in a rounded card under an icon and a coloured title. The content
    // runs in a ColumnScope, so its children stack vertically, and callers such as the mode row
    // can use weight.
    Card(
        colors = CardDefaults.cardColors(containerColor = Color(0xFF2A2F45)),
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(icon, fontSize = 16.sp)
                Text(title, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
            Spacer(Modifier.height(6.dp))
            content()
        }
    }
}

/**
 * A label on the left and a value on the right, spread across the full width; it is used for every
 * key/value line in the cards.
 */
@Composable
fun TelemetryStatusRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = Color.Gray, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        Text(value, color = Color.White, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    }
}

/** Gráfico de curva en vivo: V (LiFePO4) y A (shunt) */
@Composable
fun LiveCurveChart(v: List<Float>, a: List<Float>, vMax: Float = 14f, aMax: Float = 1.5f) {
    // Draws the chart and then a legend row; inside a TelemetryCard both stack in the card's
    // column.
    Canvas(modifier = Modifier.fillMaxWidth().height(140.dp)) {
        val w = size.width; val h = size.height
        val grid = Color(0xFF374151)
        // Grilla
        for (i in 1..4) { val y = h*i/5f; drawLine(grid, Offset(0f,y), Offset(w,y), strokeWidth=1f) }
        // Baseline one pixel above the bottom edge, drawn in addition to the four lines at 1/5 to
        // 4/5 of the height.
        drawLine(grid, Offset(0f,h-1f), Offset(w,h-1f), strokeWidth=1f)
        // Both series share the width, each scaled to its own maximum, so voltage and current
        // overlay each other on one canvas.
        fun poly(points: List<Float>, max: Float, color: Color) {
            // A path needs at least two points; with fewer, nothing is drawn for that series.
            if (points.size < 2) return
            val path = Path()
            // x spreads the points evenly over the width. y clamps the value to [0, max] and keeps
            // a 4 px margin top and bottom: with h = 200 and vMax 14, a value of 7 V gives y = 200
            // − 0.5 × 192 − 4 = 100. Negative currents clamp to the bottom edge.
            points.forEachIndexed { i, p -> val x = w*i/(points.size-1); val y = h - (p.coerceIn(0f,max)/max)*(h-8f) - 4f; if (i==0) path.moveTo(x,y) else path.lineTo(x,y) }
            drawPath(path, color, style = Stroke(width=4f, cap=StrokeCap.Round))
        }
        // Curva V (LiFePO4) — dorado
        poly(v,vMax,Color(0xFFD4AF37))
        // Curva A (shunt) — cyan
        poly(a,aMax,cyan)
    }
    // The legend prints the scale maxima, so changing vMax or aMax updates both the curves and the
    // labels.
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
        Text("— V (LiFePO4) · máx ${vMax} V", color=Color(0xFFD4AF37), fontSize=9.sp, fontFamily=FontFamily.Monospace)
        Text("— A (Shunt) · máx ${aMax} A", color=cyan, fontSize=9.sp, fontFamily=FontFamily.Monospace)
    }
}

/**
 * A selected chip is filled with its colour and uses dark text; an unselected chip is grey with
 * white text. The caller handles the click and sets the selection.
 */
@Composable
internal fun ModeChip(modifier: Modifier = Modifier, text: String, selected: Boolean, color: Color, onClick: () -> Unit) {
    Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = if(selected) color else Color(0xFF374151)), modifier = modifier, contentPadding = PaddingValues(vertical=6.dp)) {
        Text(text, color = if(selected) Color(0xFF1B1F2E) else Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
