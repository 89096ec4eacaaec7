/*
 * Builds the telemetry screen body as one vertically scrolling column. Every value it shows comes
 * from colours, histories and MutableState holders passed in by the caller. The fleet list,
 * connection flag and selected id drive the header and a node selector strip. When a node is
 * given, the column then shows its readings, the voltage and current histories, battery-health
 * text and a test panel. A secondary-coverage card and a last-update footer always follow. Taps
 * write back into the caller's states. The two action buttons each set a busy flag, call IluApi in
 * the supplied scope, store the resulting text and clear the flag.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Cuerpo de [TelemetryScreen]: la columna scrolleable con cabecera, selector
 * de nodo, tarjetas de detalle/curvas y botón atrás.
 */
@Composable
internal fun TelemetryScreenContent(
    jollyRogersUrl: String,
    node: IluNodeUi?,
    success: Color,
    error: Color,
    vHist: SnapshotStateList<Float>,
    cyan: Color,
    accent: Color,
    warning: Color,
    onBack: () -> Unit,
    nodesState: MutableState<List<IluNodeUi>>,
    connectedState: MutableState<Boolean>,
    selectedIdState: MutableState<String>,
    primary: Color,
    aHist: SnapshotStateList<Float>,
    sohState: MutableState<String>,
    lastTestState: MutableState<String>,
    testModeState: MutableState<String>,
    testWindowState: MutableState<Int>,
    testBusyState: MutableState<Boolean>,
    scope: CoroutineScope,
    testResultState: MutableState<String>,
    api: IluApi,
    secBusyState: MutableState<Boolean>,
    secResultState: MutableState<String>,
    lastUpdateState: MutableState<String>,
) {
    // Delegating with by makes each read register this composable for recomposition. The var
    // delegates write straight into the caller's MutableState, so the caller owns every value and
    // sees each change.
    val nodes by nodesState
    val connected by connectedState
    var selectedId by selectedIdState
    val soh by sohState
    val lastTest by lastTestState
    var testMode by testModeState
    var testWindow by testWindowState
    var testBusy by testBusyState
    var testResult by testResultState
    var secBusy by secBusyState
    var secResult by secResultState
    val lastUpdate by lastUpdateState

    // Remembered so the scroll position survives recomposition. Padding is applied after
    // verticalScroll, so it sits inside the scrolled content and moves with it.
    val scroll = rememberScrollState()
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ─── Cabecera ─────────────────────────────────────
        Row(
            Modifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Button(
                onClick = onBack,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF374151)),
            ) { Text("⬅ JOLLY ROGERS") }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("📊 ILU RIC08 Ω · TELEMETRÍA",
                    color = accent, fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace)
                // Counts nodes whose online flag is set. For example, three nodes with two online
                // gives "flota 2/3 online".
                val n = nodes.count { it.online }
                Text("flota $n/${nodes.size} online", color = Color.Gray,
                    fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            }
            // Status dot: the success colour while connected, otherwise the error colour.
            Box(Modifier.size(12.dp).clip(CircleShape).background(
                if (connected) success else error))
        }
        Spacer(Modifier.height(12.dp))
        // ─── Selector de nodo (flota dinámica) ────────────
        if (nodes.isNotEmpty()) {
            // The strip has its own remembered horizontal scroll state, separate from the page's
            // vertical one, so a long fleet scrolls sideways.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                nodes.forEach { n ->
                    val selN = n.nodeId == selectedId
                    // remember(n) keeps the same click lambda while the node object is unchanged.
                    // The lambda writes the node id into selectedIdState, and the comparison above
                    // then highlights that button.
                    Button(
                        onClick = remember(n) {
                            { selectedId = n.nodeId }
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (selN) accent
                                             else Color(0xFF2A2F45)),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    ) {
                        // The label takes two lines: emoji and id, then ONLINE or OFFLINE from the
                        // node's online flag.
                        Text("${n.emoji} ${n.nodeId}\n${if (n.online) "ONLINE" else "OFFLINE"}",
                            color = if (selN) primary else Color.Gray,
                            fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        } else if (!connected) {
            // Reached only when the fleet list is empty and there is no connection. An empty list
            // while connected shows nothing here.
            Text("⏳ buscando flota… ($jollyRogersUrl)", color = Color.Gray,
                fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        Spacer(Modifier.height(12.dp))
        // The detail cards follow the node argument, not selectedId. The two action buttons below
        // stay enabled only when both name the same node.
        if (node != null) {
            // ─── Detalle del nodo REAL seleccionado ───────
            TelemetryCard("NODO · ${node.nodeId}",
                if (node.online) "🟢" else "🔴",
                if (node.online) success else error) {
                // Offline nodes show a fixed notice instead of readings. String.format uses the
                // default locale, so the decimal separator follows the device. For example,
                // v=12.3456 gives "12.35" and soc=87.6 gives "88".
                Text(
                    if (node.online)
                        "estado=${node.state}\nvoltaje=${String.format("%.2f", node.v)} V" +
                        "  corriente=${String.format("%.2f", node.a)} A\n" +
                        "potencia=${String.format("%.1f", node.power)} W\n" +
                        "SoC=${String.format("%.0f", node.soc)} %   SoH=${String.format("%.1f", node.soh)} %"
                    else
                        "Nodo OFFLINE — sin lecturas.\nSCD41/periféricos I²C vienen EN BLANCO " +
                        "hasta el Día 4 por hardware ausente (no inventamos valores).",
                    color = Color.Gray, fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace)
            }
            Spacer(Modifier.height(12.dp))
            // The title reports the current length of vHist, and the card recomposes as that list
            // changes.
            TelemetryCard("CURVAS EN VIVO (últimos ${vHist.size} puntos)",
                "📈", cyan) {
                Column {
                    Text("Voltaje", color = Color.Gray, fontSize = 9.sp)
                    // Both sparklines use the JollyRogersColors.Cyan constant rather than the cyan
                    // parameter that colours the card.
                    Sparkline(vHist, Color(JollyRogersColors.Cyan))
                    Spacer(Modifier.height(8.dp))
                    Text("Corriente", color = Color.Gray, fontSize = 9.sp)
                    Sparkline(aHist, Color(JollyRogersColors.Cyan))
                }
            }
            Spacer(Modifier.height(12.dp))
            TelemetryCard("SALUD DE BATERÍA (SoH)", "🔋", accent) {
                // An empty soh shows "—", and an empty lastTest shows a placeholder instead of a
                // blank.
                Text(
                    "SoH≈${if (soh.isEmpty()) "—" else soh} % (modelo Digital Twin con error " +
                    "publicado, honestidad anti-Theranos, techo 95%)\n" +
                    "Fuente: gemelo digital vía edge real (digital_twin_model) — " +
                    "no es medición directa de la celda.\n" +
                    "Último test: ${if (lastTest.isEmpty()) "(aún no se ha emitido ninguno)" else lastTest}",
                    color = Color.Gray, fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace)
            }
            Spacer(Modifier.height(12.dp))
            TelemetryCard("TEST RIC-N08 (un botón)", "🧪", warning) {
                Column {
                    Text("Modo (consultivo, ri §3):", color = Color.Gray, fontSize = 10.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The mode string sent to the API is whichever of these three labels was
                        // tapped last. The highlight is by plain string equality with testMode.
                        listOf("lento", "rápido", "impulso").forEach { lbl ->
                            val sel = testMode == lbl
                            Button(onClick = { testMode = lbl },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (sel) cyan else Color(0xFF2B3444))) {
                                Text(lbl, color = if (sel) primary else Color.Gray,
                                    fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // The window is held zero-based and shown one-based, so a stored 0 reads as
                    // "1".
                    Text("Ventana a testear: ${testWindow + 1}", color = Color.Gray, fontSize = 10.sp)
                    // The slider has no steps, and toInt truncates the float. Dragging to 2.7
                    // stores 2, which shows as "3", so stored values run from 0 to 5 and shown
                    // values from 1 to 6.
                    Slider(value = testWindow.toFloat(),
                        onValueChange = { testWindow = it.toInt() },
                        valueRange = 0f..5f,
                        colors = SliderDefaults.colors(
                            thumbColor = warning, activeTrackColor = warning),
                        modifier = Modifier.fillMaxWidth())
                    Text("EMITE 4/4 — envía orden REAL al edge vía vínculo físico " +
                        "(sin canón, --q_mm2 por defecto). Nodo no dispuesto/no alcanzable → " +
                        "se VETA con motivo, NUNCA se emite orden falsa. Doble click en " +
                        "Android/gates corta la emisión.",
                        color = error, fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace)
                    // testBusy is set before the coroutine starts, so the button disables at once
                    // and stays disabled until the call returns. That blocks a second emission
                    // while one is in flight.
                    Button(
                        enabled = !testBusy && node.nodeId == selectedId,
                        onClick = {
                            testBusy = true
                            scope.launch {
                                // Uses the selected id, the mode and the window values at the
                                // moment the coroutine runs.
                                val r = api.testState(selectedId, testMode, testWindow)
                                // The API's stored status is copied first. On failure the next
                                // lines overwrite it, so a failure message always wins over that
                                // status.
                                testResult = api.lastTestStatus
                                testBusy = false
                                if (r.isFailure) testResult = "⚠ ${r.exceptionOrNull()?.message}"
                            }
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (node.nodeId == selectedId) warning
                                             else Color(0xFF2B3444)),
                    ) { Text("EMITIR TEST", color = primary,
                            fontFamily = FontFamily.Monospace) }
                    // Nothing shows until the first test has finished.
                    if (testResult.isNotEmpty()) {
                        Text(testResult, color = accent, fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace)
                    }
                }
            }
        } else {
            Text("Sin nodos en la flota — revisa la conexión al Cockpit.",
                color = Color.Gray, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
        // ─── Propuesta soberana SITL ─
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)),
            border = BorderStroke(1.dp, Color(0xFF0B5CAD)),
        ) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("⚖ PROPUESTA SOBERANA (SITL, solo lectura)", color = Color(JollyRogersColors.Primary), fontSize = 12.sp,
                        fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }
                Spacer(Modifier.height(8.dp))
                // node?.nodeId is null when there is no node, so this button is disabled whenever
                // the node argument is null.
                Button(
                    enabled = !secBusy && node?.nodeId == selectedId,
                    onClick = {
                        secBusy = true
                        scope.launch {
                            // Runs in the caller's scope, so the work is tied to that scope's
                            // lifetime.
                            val r = api.secondary(selectedId)
                            // Prefers the API's stored secondary result. When none is held, it
                            // shows the failure's exception message in brackets.
                            secResult = api.lastSecondaryResult ?: "(detenido: ${r.exceptionOrNull()?.message})"
                            secBusy = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(JollyRogersColors.Cyan)),
                ) { Text("SOLICITAR COBERTURA SECUNDARIA", color = Color(JollyRogersColors.Primary),
                    fontFamily = FontFamily.Monospace, fontSize = 11.sp) }
                // The result text and its spacer appear only after the first response.
                if (secResult.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(secResult, color = Color(JollyRogersColors.Cyan), fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // lastUpdate is shown exactly as the caller supplies it, with no formatting here.
        Text("Última actualización: $lastUpdate", color = Color.Gray,
            fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(24.dp))
    }
}
