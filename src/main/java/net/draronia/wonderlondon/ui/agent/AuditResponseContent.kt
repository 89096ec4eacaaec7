/*
 * Shows the current audit response as white 13 sp monospace text with 16 dp of padding. Impl reads
 * the same MutableState<String> that SubmitAuditAction writes, so the text is redrawn whenever a
 * new response is assigned.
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

/**
 * It can be passed directly as ColumnScope content.
 */
fun interface AuditResponseContent : @Composable (ColumnScope) -> Unit {
    class Impl(
        private val response: MutableState<String>
    ) : AuditResponseContent {
        @Composable
        override fun invoke(scope: ColumnScope) {
            Text(
                text = response.value,
                modifier = Modifier.padding(16.dp),
                color = Color.White,
                fontFamily = FontFamily.Monospace,
                fontSize = 13.sp
            )
        }
    }
}
