/*
 * Draws the fleet as one row per node: a status dot, the node id and the firmware version, with
 * either an OTA push button or a status text on the right. A button appears only for nodes that
 * are online and whose firmware differs from targetVersion. Its click handler comes from
 * pushOtaAction, built from the shared scope, busy flag, result state, api and that row's node.
 * Any non-blank text held in the result state is shown under the list.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Lista de nodos con un botón OTA por cada nodo en línea cuyo firmware
 * no coincide con la versión objetivo.
 */
@Composable
internal fun ColumnScope.OtaNodeListContent(
    nodes: MutableState<List<IluNodeUi>>,
    targetVersion: String,
    warning: Color,
    success: Color,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    otaResult: MutableState<String>,
    api: OtaApi,
    primary: Color,
) {
    // An empty list still reaches the loop and the result section below, so this hint can appear
    // together with an earlier result message.
    if (nodes.readNodes().isEmpty()) {
        Text("Flota vacía — conecta al Cockpit.", color = Color.Gray, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    }
    // With targetVersion "1.2": an online node on "1.1" gets a button, an offline node on "1.1"
    // shows "offline", and a node on "1.2" shows up to date whether or not it is online.
    nodes.readNodes().forEach { node ->
        val behind = node.firmware != targetVersion && node.online
        // SpaceBetween keeps the identity column at the left edge and the button or status text at
        // the right edge.
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(
                    (if (node.online) "🟢 " else "🔴 ") + node.nodeId,
                    color = Color.White, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                )
                Text("fw ${node.firmware}", color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            }
            if (behind) {
                // Busy is a single shared state, so whenever it reads true, every push button in
                // the list is disabled at once.
                Button(
                    onClick = pushOtaAction(scope, busy, otaResult, api, node),
                    enabled = !busy.readBusy(),
                    colors = ButtonDefaults.buttonColors(containerColor = warning),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                    content = pushButtonLabel(targetVersion, primary),
                )
            } else {
                // Firmware equality is checked before anything else here. So an offline node
                // already on the target version shows up to date in the success colour, not
                // "offline".
                Text(
                    if (node.firmware == targetVersion) "✅ al día" else "offline",
                    color = if (node.firmware == targetVersion) success else Color.Gray,
                    fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
    // isNotBlank also hides the area when the result holds only whitespace.
    if (otaResult.readOtaResult().isNotBlank()) {
        // Separates the result message from the last node row.
        Spacer(Modifier.height(6.dp))
        Text(otaResult.readOtaResult(), color = Color.White, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    }
}
