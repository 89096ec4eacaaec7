/*
 * Displays the response string held in the given MutableState as padded white monospace text
 * inside a column, so a value written there, for example by EccoQueryAction, is what the user
 * reads.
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

class EccoResponseContent(
    private val response: MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {
        // An empty response still renders an empty padded Text.
        Text(
            text = readResponse(response),
            modifier = Modifier.padding(16.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}
