/*
 * Renders two card bodies for a selected node: a test card and a SEC log card. In the test card,
 * the mode chips and window slider write straight into shared MutableState, and the button hands
 * that state to TriggerTestClick, which reads testBusy, testResult, testMode and testWindow. In
 * the SEC card, a click marks secBusy, then launches a coroutine that asks IluApi for a dashboard
 * URL, tries to open it in a browser, stores a message in secResult and clears secBusy. Both
 * buttons are enabled only while their busy flag is false and the node is online.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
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
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch

/**
 * Holds every colour, state holder and dependency the test card needs, so the composable below
 * takes no parameters and recomposes whenever any of the MutableState values it reads changes.
 */
@Suppress("LongParameterList")
internal class TelemetryCardContent(
    private val accent: Color,
    private val sel: IluNodeUi,
    private val warning: Color,
    private val error: Color,
    private val cyan: Color,
    private val testMode: MutableState<String>,
    private val testWindow: MutableState<Int>,
    private val testBusy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val selectedId: MutableState<String?>,
    private val testResult: MutableState<String>,
    private val api: IluApi,
    private val primary: Color
) {
        /**
         * Declared on ColumnScope so it can be placed directly inside a caller's Column, while the
         * Row blocks give the chips the RowScope weight modifier.
         */
        @Composable
        fun ColumnScope.telemetryCard() {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // With equal weight 1.0f on both chips, the row is split into two equal halves,
                // minus the 8.dp gap.
                val modifier = Modifier.weight(1.0f)
                // The mode is a plain string; "discharge" and "charge" must match exactly what
                // TriggerTestClick reads, or neither chip shows as selected.
                val selected = testMode.value == "discharge"
                ModeChip(
                    modifier = modifier,
                    text = "DISCHARGE",
                    selected = selected,
                    color = accent,
                    onClick = { testMode.value = "discharge" }
                )
                ModeChip(
                    modifier = Modifier.weight(1.0f),
                    text = "CHARGE",
                    selected = testMode.value == "charge",
                    color = cyan,
                    onClick = { testMode.value = "charge" }
                )
            }
            // The slider below snaps to whole multiples of 5 within its range, so toInt() stores
            // values such as 25 rather than a fractional position.
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Ventana",
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    color = Color.Gray
                )
                Text(
                    text = "${testWindow.value}s",
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    color = accent
                )
            }
            // Test window in seconds, 10 to 60 in steps of 5
            Slider(
                value = testWindow.value.toFloat(),
                onValueChange = { testWindow.value = it.toInt() },
                valueRange = 10f..60f,
                steps = 9,
                colors =
                    SliderDefaults.colors(
                        thumbColor = accent,
                        activeTrackColor = accent,
                        inactiveTrackColor = Color(0xFF4B5563)
                    )
            )
            // Re-evaluated on each recomposition, so the button disables as soon as testBusy turns
            // true, which blocks a second test from starting while one is in flight.
            val enabled = !testBusy.value && sel.online
            Button(
                onClick = {
                    TriggerTestClick(
                        scope,
                        selectedId,
                        testBusy,
                        testResult,
                        api,
                        testMode,
                        testWindow
                    )()
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = enabled,
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = if (sel.online) warning else Color(0xFF374151)
                    )
            ) {
                // Invokes the label object with the button's RowScope as its argument, so the
                // label content renders inside the button row.
                TestButtonLabel(primary, testBusy, testMode)(this)
            }
            if (!sel.online) {
                Text(
                    text = "⚠️ nodo offline — no se puede testear",
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp,
                    color = error
                )
            }
            // An empty or whitespace-only result hides both the spacer and the text, so clearing
            // testResult to "" removes the output area.
            if (testResult.value.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = testResult.value,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp,
                    color = Color.White
                )
            }
        }
    }

/**
 * Contenido de la tarjeta SEC: genera la bitácora de alumbrado y señalética
 * de emergencia para el nodo seleccionado. El botón solo se habilita con el
 * nodo en línea y sin otra generación en curso.
 */
@Composable
internal fun ColumnScope.SecLogCardContent(node: IluNodeUi?, error: Color, secBusy: MutableState<Boolean>, scope: CoroutineScope, selectedId: MutableState<String>, api: IluApi, secResult: MutableState<String>) {
    Column(Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("📋 BITÁCORA SEC RIC N° 08", color = Color(0xFF7DB8FF), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text("Art. 6.10 · DS 8/2019", color = Color.Gray, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
        }
        Text(
            "Registro oficial de alumbrado y señalética de emergencia — autollenado con telemetría real del nodo + config administrativa. Se sella en WORM.",
            color = Color.Gray,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
        Spacer(Modifier.height(8.dp))
        // Read during composition because onClick and the coroutine run outside it, where
        // LocalContext cannot be accessed.
        val secCtx = LocalContext.current
        // A null node counts as offline, which keeps the button disabled and shows the warning.
        val nodeOnline = node?.online == true
        Button(
            onClick = {
                val currentNode = selectedId.value
                secBusy.value = true
                scope.launch {
                    // The outer try covers failure of secDashboardUrl itself. The inner try only
                    // covers opening the browser, so a missing browser still reports the URL
                    // instead of an error.
                    secResult.value = try {
                        val url = api.secDashboardUrl(currentNode)
                        try {
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the
                            // captured context is not an Activity.
                            secCtx.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                            "Bitácora pre-llenada y sellada en WORM: $url"
                        } catch (_: Exception) {
                            "Bitácora sellada en WORM, pero no hay navegador disponible en este dispositivo para abrirla. URL: $url"
                        }
                    } catch (e: Exception) { "Error: ${e.message}" }
                    // Runs after secResult has been assigned on every path that reaches it,
                    // re-enabling the button and swapping the spinner back to the label.
                    secBusy.value = false
                }
            },
            enabled = !secBusy.value && nodeOnline,
            modifier = Modifier.fillMaxWidth().height(44.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0B5CAD)),
        ) {
            if (secBusy.value) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            else Text("📋 GENERAR BITÁCORA SEC", fontWeight = FontWeight.Bold, fontSize = 11.sp)
        }
        // Shown whenever the node is offline or null, which is exactly when the button above is
        // disabled for lack of connectivity.
        if (!nodeOnline) {
            Text("⚠️ nodo offline — sin telemetría fresca para la bitácora", color = error, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }
        // As in the test card, a blank result hides the output, so only a completed attempt shows
        // text here.
        if (secResult.value.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(secResult.value, color = Color.White, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }
    }
}
