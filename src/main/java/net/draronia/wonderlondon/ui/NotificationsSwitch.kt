/*
 * Draws a single switch bound to the showNotifications field of the shared settings draft.
 * Toggling it stores a copy with the new value and marks hasChanges true.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NotificationsSwitch(
  private val editedSettings: MutableState<AppSettings>,
  private val hasChanges: MutableState<Boolean>,
) {

  @Composable
  operator fun ColumnScope.invoke() {
    // Reading editedSettings.value during composition makes the switch redraw whenever the draft
    // is replaced.
    val showNotifications = editedSettings.value.showNotifications
    SettingsSwitch(
      title = "Mostrar notificaciones",
      checked = showNotifications,
      onCheckedChange = { notificationsEnabled: Boolean ->
        editedSettings.value = editedSettings.value.copy(showNotifications = notificationsEnabled)
        hasChanges.value = true
      },
    )
  }
}
