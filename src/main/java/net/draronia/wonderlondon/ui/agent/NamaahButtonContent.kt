/*
 * Shows a button's label as a composable that the caller invokes with a RowScope. While the shared
 * NamaahState reports processing, it shows a small white spinner; otherwise it shows a bold white
 * text label. Because state.value is read inside the composable, a change to that state redraws
 * the label.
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

class NamaahButtonContent(
  private val state: MutableState<NamaahState>,
) {
  @Composable
  operator fun invoke(scope: RowScope) {
    // Only isProcessing is read here, so changes to other NamaahState fields leave the label as it
    // is.
    if (state.value.isProcessing) {
      CircularProgressIndicator(
        modifier = Modifier.size(20.dp),
        color = Color.White,
        strokeWidth = 2.dp,
      )
    } else {
      Text(
        text = "\ud83c\udfa8 Consultar Dise\u00f1o",
        color = Color.White,
        fontWeight = FontWeight.Bold,
      )
    }
  }
}
