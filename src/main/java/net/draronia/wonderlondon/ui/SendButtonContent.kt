/*
 * Supplies the inner content of a send button as a RowScope lambda that switches between a spinner
 * and an arrow glyph, driven by a shared loading flag.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun sendButtonContent(
    isLoading: MutableState<Boolean>
): @Composable RowScope.() -> Unit =
    {
        if (isLoading.value) {
            // Because isLoading.value is read inside the lambda, the content redraws when the flag
            // changes; while it is true, a 24 dp white spinner replaces the arrow.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text("➤", color = Color.White, fontSize = 20.sp)
        }
    }
