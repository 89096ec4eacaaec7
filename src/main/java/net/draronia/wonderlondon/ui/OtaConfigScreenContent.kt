package net.draronia.wonderlondon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Scrollable OTA & CONFIG screen body:
 *   1. Cockpit firmware card
 *   2. Per-node OTA card
 *   3. WiFi push card
 *
 * @param cyan       Color for the cockpit-firmware card.
 * @param warning    Color for the per-node OTA card.
 * @param success    Color for the WiFi push card.
 * @param onBack     Invoked by the back button.
 * @param accent     Title text color.
 * @param targetVersion Firmware version shown by the cards.
 * @param meta       OTA metadata state.
 * @param nodes      List of ILU nodes.
 * @param scope      Coroutine scope for OTA calls.
 * @param busy       Busy flag shared by the OTA and WiFi cards.
 * @param otaResult  Result text for the last OTA action.
 * @param api        OTA API client.
 * @param primary    Primary color used by the node and WiFi cards.
 * @param pushTarget WiFi push target state.
 * @param wifiSsid   WiFi SSID text state.
 * @param wifiPass   WiFi password text state.
 * @param wifiHost   WiFi host text state.
 * @param pushResult Result text for the last WiFi push.
 */
@Composable
internal fun OtaConfigScreenContent(
    cyan: Color,
    warning: Color,
    success: Color,
    onBack: () -> Unit,
    accent: Color,
    targetVersion: String,
    meta: MutableState<JSONObject>,
    nodes: MutableState<List<IluNodeUi>>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    otaResult: MutableState<String>,
    api: OtaApi,
    primary: Color,
    pushTarget: MutableState<String>,
    wifiSsid: MutableState<String>,
    wifiPass: MutableState<String>,
    wifiHost: MutableState<String>,
    pushResult: MutableState<String>
) {
    // The scroll modifier comes before padding, so the 16 dp inset scrolls with the content rather
    // than staying fixed around the viewport.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = onBack, colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF374151))) { OtaButtonLabel("◀") }
            Text("⬆ OTA · CONFIG", color = accent, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            // Same width as nothing on the left side would balance it; with SpaceBetween this
            // fixed 40 dp gap keeps the title centred between the back button and the right edge
            // instead of pushing it to the end.
            Spacer(modifier = Modifier.width(40.dp))
        }
        Spacer(modifier = Modifier.height(14.dp))

        // Cards are stacked in a fixed order: firmware, per-node OTA, then WiFi push; the cockpit
        // firmware card only shows targetVersion and meta and starts no calls.
        TelemetryCard("FIRMWARE DEL COCKPIT", "📦", cyan) {
            OtaFirmwareBody(targetVersion, meta)
        }
        Spacer(modifier = Modifier.height(12.dp))
        TelemetryCard("OTA POR NODO (sin cable)", "⬆", warning) {
            // The same busy state goes to the node card and the WiFi card, so one in-flight OTA or
            // push disables both and two device calls never run at once.
            OtaNodeListContent(nodes, targetVersion, warning, success, scope, busy, otaResult, api, primary)
        }
        Spacer(modifier = Modifier.height(12.dp))
        TelemetryCard("WIFI PUSH (credenciales al chip)", "📶", success) {
            // Both lower cards read the same nodes state, so the node list loaded for OTA is the
            // one offered as push targets.
            OtaWifiBody(accent, success, nodes, pushTarget, primary, wifiSsid, wifiPass, wifiHost,
                busy, scope, pushResult, api)
        }
        // A bottom gap of 20 dp keeps the last card clear of the screen edge when scrolled fully
        // down.
        Spacer(modifier = Modifier.height(20.dp))
    }
}
