/*
 * Shows the current text of a shared string state as padded white monospace text, redrawn whenever
 * that state is replaced.
 */
package net.draronia.wonderlondon.ui.agent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("unused")
private class EscanorResponseText (
    private val responseState : MutableState<String>
) {
    @Composable
    operator fun invoke (
        scope : ColumnScope
    ) {
        // Whatever string responseState holds, even an empty one, is shown as is, with 16dp
        // padding on every side and 13sp type.
        Text (
            text = responseState.value,
            modifier = Modifier.padding(16.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}
