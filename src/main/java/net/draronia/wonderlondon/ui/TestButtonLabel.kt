/*
 * Picks the caption for the test-trigger button from two shared states and draws it in the given
 * primary colour. While a test is running, it shows a progress caption; otherwise, it names the
 * selected test mode.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Etiqueta del botón de disparar test. */
internal class TestButtonLabel(
    private val primary: Color,
    private val testBusy: MutableState<Boolean>,
    private val testMode: MutableState<String>,
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        val s = when {
            testBusy.value -> "⚡ disparando…"
            else -> {
                // Only the exact mode "discharge" gets the lamp caption; any other mode falls back
                // to the charge-measuring text.
                val mTxt = if (testMode.value == "discharge") {
                    "foco ENCIENDE ~15s"
                } else "mide carga"
                "💡 DISPARAR TEST ($mTxt)"
            }
        }
        Text(text = s, color = primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
