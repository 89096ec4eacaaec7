/*
 * Shows the current response string as padded white monospace text inside a column. The text is
 * read from a shared MutableState, so writes to it, such as those made by NamaahSubmitAction, show
 * up when the view recomposes.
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

class NamaahResponseContent(
  private val response: MutableState<String>,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    Text(
      text = response.value,
      modifier = Modifier.padding(16.dp),
      color = Color.White,
      fontSize = 13.sp,
      fontFamily = FontFamily.Monospace,
    )
  }
}
