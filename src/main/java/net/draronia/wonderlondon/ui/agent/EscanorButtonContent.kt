/*
 * Draws the inside of a button row from a shared EscanorState holder: while isProcessing is set it
 * shows a small spinner, otherwise a fixed bold label.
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

@Suppress("unused")
private class EscanorButtonContent (
    private val state : MutableState<EscanorState>
) {
    @Composable
    operator fun invoke (
        scope : RowScope
    ) {
        // Reading state.value here ties this composable to the state, so when EscanorSendAction
        // flips isProcessing, recomposition swaps the spinner and the label.
        if (state.value.isProcessing) {
            CircularProgressIndicator (
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text (
                "⚡ Consultar Hardware",
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
