/*
 * Renders the inside of a button row from a shared EccoState: a small spinner in the primary
 * colour while a request is processing, otherwise a bold consult label in that colour.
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

class EccoButtonContent(
    private val primary: Color,
    private val state: MutableState<EccoState>
) {
    @Composable
    fun RowScope.Content() {
        // The branch is chosen from isProcessing as read during composition, so exactly one child
        // is emitted.
        if (readState(state).isProcessing) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = primary,
                strokeWidth = 2.dp
            )
        } else {
            Text(
                text = "🧠 Consultar ECCO",
                color = primary,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
