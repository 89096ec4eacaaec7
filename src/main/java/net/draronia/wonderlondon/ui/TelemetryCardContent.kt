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

/**
 * Card body for picking a test mode and window and starting a test on the selected node; all state
 * lives in the MutableState holders passed in, so it survives recomposition.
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
    private val selectedId: MutableState<String>,
    private val testResult: MutableState<String>,
    private val api: IluApi,
    private val primary: Color
) {
        @Composable
        fun ColumnScope.telemetryCard() {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Equal weights split the row width evenly between the two chips.
                val modifier = Modifier.weight(1.0f)
                // The mode is a plain string; "discharge" and "charge" must match exactly what
                // runTestAction reads, or neither chip shows as selected.
                val selected = testMode.value == "discharge"
                ModeChip(
                    modifier = modifier,
                    label = "DISCHARGE",
                    selected = selected,
                    color = accent,
                    onClick = { testMode.value = "discharge" }
                )
                val modifier2 = Modifier.weight(1.0f)
                val selected2 = testMode.value == "charge"
                ModeChip(
                    modifier = modifier2,
                    label = "CHARGE",
                    selected = selected2,
                    color = cyan,
                    onClick = { testMode.value = "charge" }
                )
            }
            // The labels below show the current slider value, so they stay in step with it.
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
            // Disabling while busy blocks a second test being launched before the first finishes;
            // offline nodes cannot be tested at all.
            val enabled = !testBusy.value && sel.online
            Button(
                onClick = {
                    runTestAction(
                        scope,
                        selectedId,
                        testBusy,
                        testResult,
                        api,
                        testMode,
                        testWindow
                    )
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = enabled,
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = if (sel.online) warning else Color(0xFF374151)
                    )
            ) {
                testButtonLabel(primary, testBusy, testMode)
            }
            // Explains why the button is disabled; shown only when the node is offline.
            if (!sel.online) {
                Text(
                    text = "⚠️ nodo offline — no se puede testear",
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp,
                    color = error
                )
            }
            // A blank result hides both the spacer and the text, so no empty gap is left before
            // any test has run.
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
