/*
 * Renders one fleet node's label: a green or red dot for online status, then its id, in the
 * primary color when selected and in white otherwise.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

private class TelemetryNodeLabel(
    private val n: IluNodeUi,
    private val selN: Boolean,
    private val primary: Color,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // For example, an offline node with id A1 shows "🔴 A1".
        Text(
            text = (if (n.online) "🟢" else "🔴") + " " + n.nodeId,
            color = if (selN) primary else Color.White,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}
