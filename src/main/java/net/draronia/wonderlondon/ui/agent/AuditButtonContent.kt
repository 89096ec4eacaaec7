/*
 * Shows the label of the audit button, switching between a spinner and text from a shared
 * LadybitxState holder. While isProcessing is true it draws a small white progress indicator;
 * otherwise it draws a bold white label. It reads state.value while composing, so it is redrawn
 * whenever that holder gets a new value.
 */
package net.draronia.wonderlondon.ui.agent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * As a fun interface over a composable RowScope function type, it can be passed wherever such row
 * content is expected.
 */
fun interface AuditButtonContent : @Composable (RowScope) -> Unit {
    class Impl(
        private val state: MutableState<LadybitxState>
    ) : AuditButtonContent {
        @Composable
        override fun invoke(scope: RowScope) {
            if (state.value.isProcessing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                Text("🔏 Ejecutar Auditoría", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
}
