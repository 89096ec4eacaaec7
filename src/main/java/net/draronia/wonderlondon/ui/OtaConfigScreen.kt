package net.draronia.wonderlondon.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Pantalla OTA · WIFI: firmware del Cockpit, OTA por nodo y push de credenciales WiFi.
 */
@Composable
fun OtaConfigScreen(targetUrl: String, onBack: () -> Unit) {
    val api = remember { OtaApi(targetUrl.trimEnd('/')) }
    val ilu = remember { IluApi(targetUrl.trimEnd('/')) }
    val meta = remember { mutableStateOf(JSONObject()) }
    val nodes = remember { mutableStateOf<List<IluNodeUi>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val otaResult = remember { mutableStateOf("") }
    val pushTarget = remember { mutableStateOf("") }
    val wifiSsid = remember { mutableStateOf("") }
    val wifiPass = remember { mutableStateOf("") }
    val wifiHost = remember { mutableStateOf("") }
    val pushResult = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    val primary = Color(0xFF1B1F2E)
    val accent = Color(0xFFD4AF37)
    val success = Color(0xFF10B981)
    val cyan = Color(0xFF06B6D4)
    val warning = Color(0xFFF59E0B)

    // Carga al abrir y otra vez al terminar cada llamada, así un nodo actualizado muestra su
    // firmware nuevo.
    LaunchedEffect(busy.readBusy()) {
        // The effect restarts on every busy change, the first composition included; while busy it
        // does nothing, so the load runs only once a call has finished.
        if (busy.readBusy()) return@LaunchedEffect
        // meta never throws; failures come back as an error object.
        val m = withContext(Dispatchers.IO) { api.meta() }
        val f = withContext(Dispatchers.IO) { ilu.fleet() }
        // Assigned after both calls, back on the effect's main-thread context.
        meta.value = m
        nodes.value = f
    }

    MaterialTheme(colorScheme = darkColorScheme(primary = accent)) {
        Surface(modifier = Modifier.fillMaxSize(), color = primary) {
            // Arguments are positional and several share a type (Color, MutableState<String>), so
            // a swapped pair still compiles.
            OtaConfigScreenContent(
                cyan, warning, success, onBack, accent, meta.value.optString("version", "—"), meta,
                nodes, scope, busy, otaResult, api, primary, pushTarget, wifiSsid, wifiPass,
                wifiHost, pushResult,
            )
        }
    }
}

/** Versión, tamaño y hash del firmware que guarda el Cockpit. */
@Composable
internal fun OtaFirmwareBody(targetVersion: String, meta: MutableState<JSONObject>) {
    val m = meta.value
    TelemetryStatusRow("Versión", targetVersion)
    // optLong is read only when size exists, so a missing size shows — rather than 0.
    TelemetryStatusRow("Tamaño", if (m.has("size")) "${m.optLong("size")} bytes" else "—")
    // Only the first 16 characters of the hash are shown; an absent hash shows —.
    TelemetryStatusRow("SHA-256", m.optString("sha256", "").take(16).ifEmpty { "—" })
    if (m.has("error")) {
        Text("❌ ${m.optString("error")}", color = Color(0xFFEF4444), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    }
}

/** Elige un nodo, escribe SSID/clave/host y los envía a ese nodo. */
@Composable
internal fun OtaWifiBody(
    accent: Color,
    success: Color,
    nodes: MutableState<List<IluNodeUi>>,
    pushTarget: MutableState<String>,
    primary: Color,
    wifiSsid: MutableState<String>,
    wifiPass: MutableState<String>,
    wifiHost: MutableState<String>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    pushResult: MutableState<String>,
    api: OtaApi,
) {
    Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // One button per node, drawn in accent when its nodeId equals pushTarget.
        nodes.readNodes().forEach { node ->
            Button(
                onClick = SelectPushTarget(node, pushTarget),
                colors = ButtonDefaults.buttonColors(containerColor =
                    if (pushTarget.readPushTarget() == node.nodeId) accent else Color(0xFF374151)),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
            ) { with(NodeButtonLabel(node, primary, pushTarget)) { invoke() } }
        }
    }
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White, unfocusedTextColor = Color.White,
        focusedBorderColor = success, unfocusedBorderColor = Color(0xFF4B5563),
    )
    OutlinedTextField(value = wifiSsid.value, onValueChange = WifiSsidSetter(wifiSsid),
        label = { Text("SSID") }, singleLine = true, colors = fieldColors, modifier = Modifier.fillMaxWidth())
    // PasswordVisualTransformation only masks the display; the value sent is plain.
    OutlinedTextField(value = wifiPass.value, onValueChange = { wifiPass.value = it },
        label = { Text("Clave") }, singleLine = true, colors = fieldColors, modifier = Modifier.fillMaxWidth(),
        visualTransformation = PasswordVisualTransformation())
    OutlinedTextField(value = wifiHost.value, onValueChange = { wifiHost.value = it },
        label = { Text("Host") }, singleLine = true, colors = fieldColors, modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(6.dp))
    Button(
        onClick = {
            val target = pushTarget.readPushTarget()
            busy.value = true
            pushResult.value = "⏳ WiFi → $target…"
            scope.launch(Dispatchers.IO) {
                // The field values are read here on IO, not at the click, while target was
                // captured at click time.
                val r = api.wifi(target, wifiSsid.value, wifiPass.value, wifiHost.value)
                withContext(Dispatchers.Main) {
                    pushResult.value = r
                    // busy is shared with the OTA buttons, so ending a WiFi push also reloads meta
                    // and fleet.
                    busy.value = false
                }
            }
        },
        // Sin nodo elegido no hay destino para el push.
        enabled = !busy.readBusy() && pushTarget.readPushTarget().isNotEmpty(),
        colors = ButtonDefaults.buttonColors(containerColor = success),
        modifier = Modifier.fillMaxWidth(),
    ) { OtaButtonLabel("📶 PUSH WIFI → ${pushTarget.readPushTarget().ifEmpty { "elige nodo" }}") }
    if (pushResult.value.isNotBlank()) {
        Spacer(Modifier.height(6.dp))
        // Shown in success colour only when the reply starts with ✅, as OtaApi's post formatting
        // does.
        Text(pushResult.value, color = if (pushResult.value.startsWith("✅")) success else Color.White,
            fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    }
}

/** Texto de los botones de la pantalla OTA. */
@Composable
internal fun OtaButtonLabel(text: String) {
    Text(text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
}

/** Pulsación del botón OTA de un nodo: lo actualiza a la versión del Cockpit fuera del hilo principal. */
internal fun pushOtaAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    otaResult: MutableState<String>,
    api: OtaApi,
    node: IluNodeUi,
): () -> Unit = {
    busy.value = true
    otaResult.value = "⏳ OTA → ${node.nodeId}…"
    scope.launch(Dispatchers.IO) {
        // push first fetches meta, then posts, so each tap costs two round trips.
        val r = api.push(node.nodeId)
        // busy vuelve a false en Main: eso relanza la carga de la flota en OtaConfigScreen.
        withContext(Dispatchers.Main) {
            otaResult.value = r
            busy.value = false
        }
    }
}

/** Etiqueta del botón OTA de un nodo. */
internal fun pushButtonLabel(targetVersion: String, primary: Color): @Composable RowScope.() -> Unit = {
    Text("⬆ $targetVersion", color = primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

// ── accesos al estado de la pantalla ─────────────────────────────────────
internal fun MutableState<List<IluNodeUi>>.readNodes(): List<IluNodeUi> = value
internal fun MutableState<Boolean>.readBusy(): Boolean = value
internal fun MutableState<String>.readOtaResult(): String = value
internal fun MutableState<String>.readPushTarget(): String = value
internal fun MutableState<String>.writePushTarget(nodeId: String) { value = nodeId }
internal fun MutableState<String>.writeWifiSsid(ssid: String) { value = ssid }
