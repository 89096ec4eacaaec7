/*
 * Draws a dark-mode switch and an ES/EN language picker inside a settings column, both bound to a
 * shared draft of the app settings. Each control swaps the whole AppSettings value for a copy with
 * one field changed, then sets the shared hasChanges flag. The flag is only ever set to true here,
 * so the holder of both states decides when to clear it. The invoke operator extends ColumnScope,
 * so it can only be called from inside a Column's content.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DarkModeAndLanguageSettings(
  private val editedSettings: MutableState<AppSettings>,
  private val hasChanges: MutableState<Boolean>,
  private val textGray: Color,
) {

  @Composable
  operator fun ColumnScope.invoke() {
    val darkMode = editedSettings.value.darkMode
    // hasChanges becomes true on any toggle, even one that returns the switch to its saved value.
    SettingsSwitch(
      title = "Modo oscuro",
      checked = darkMode,
      onCheckedChange = { darkModeEnabled: Boolean ->
        editedSettings.value = editedSettings.value.copy(darkMode = darkModeEnabled)
        hasChanges.value = true
      },
    )

    // SpaceBetween pins the label to the left edge and the chip group to the right.
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        text = "Idioma",
        color = textGray,
        fontSize = 14.sp,
        fontFamily = FontFamily.Monospace,
      )
      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // Selection is a plain string match, so a language other than "es" or "en" leaves both
        // chips unselected until one is tapped.
        LanguageChip(
          label = "ES",
          selected = editedSettings.value.language == "es",
          onClick = {
            editedSettings.value = editedSettings.value.copy(language = "es")
            hasChanges.value = true
          },
        )
        LanguageChip(
          label = "EN",
          selected = editedSettings.value.language == "en",
          onClick = {
            editedSettings.value = editedSettings.value.copy(language = "en")
            hasChanges.value = true
          },
        )
      }
    }
  }
}
