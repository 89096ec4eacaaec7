package net.draronia.wonderlondon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Contenido desplazable de la pantalla de configuración: cabecera con
 * botones de volver y guardar, las tarjetas de cada sección y un botón
 * de guardado inferior cuando hay cambios pendientes.
 */

@Composable
fun SettingsScreenContent(
    editedSettings: MutableState<AppSettings>,
    hasChanges: MutableState<Boolean>,
    accent: Color,
    primary: Color,
    textGray: Color,
    onBack: () -> Unit,
    onSaveSettings: (AppSettings) -> Unit
) {
    // The whole screen scrolls as one column, so every card and the bottom save button stay
    // reachable on short displays; the 16 dp padding applies inside the scroll area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
        // 🔧 Cabecera
            Row(
                modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Button(
                    onClick = onBack,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF374151))
                ) {
                    Text(text = "←")
                }
            
                Text(
                text = "⚙️ CONFIGURACIÓN",
                    color = accent,
                fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
                )
            
        // Remembered by onSaveSettings only, so the lambda is rebuilt when the callback changes;
        // editedSettings and hasChanges are read at click time through their MutableState, so a
        // stale capture still sees current values.
        val onSaveClick = remember(onSaveSettings) {
            {
                // The settings are read at click time, not at composition, so edits made after the
                // last recomposition are saved too.
                val currentSettings = editedSettings.value
                onSaveSettings(currentSettings)
                // The flag is cleared only after onSaveSettings returns; if that call throws,
                // hasChanges stays true and the save buttons remain active.
                hasChanges.value = false
            }
        }
        
                // With no pending changes the button is disabled and drawn in the same gray as the
                // back button, so the accent color alone signals that something can be saved.
                Button(
            onClick = onSaveClick,
            enabled = hasChanges.value,
            colors = ButtonDefaults.buttonColors(
                containerColor = if (hasChanges.value) accent else Color(0xFF374151)
            )
                ) {
                    Text(text = "💾")
                }
            }
            
        Spacer(modifier = Modifier.height(20.dp))
        
        // 🌐 Secciones de configuración
        SettingsCard("SERVIDOR", "🏛️", accent) {
            // Each section receives the shared MutableState objects and writes edits straight into
            // them, which is what turns on both save buttons.
            ServerSettingsSection(
                editedSettings = editedSettings,
                hasChanges = hasChanges
            )
        }
        
        Spacer(modifier = Modifier.height(12.dp))
        
        SettingsCard("TELEMETRÍA", "📊", accent) {
            TelemetrySettingsSection(
                editedSettings = editedSettings,
                hasChanges = hasChanges
            )
        }
        
        Spacer(modifier = Modifier.height(12.dp))
        
        SettingsCard("NOTIFICACIONES", "🔔", accent) {
            NotificationsSettingsSection(
                editedSettings = editedSettings,
                hasChanges = hasChanges
            )
        }
        
        Spacer(modifier = Modifier.height(12.dp))
        
        SettingsCard("APARIENCIA", "🎨", accent) {
            AppearanceSettingsSection(
                editedSettings = editedSettings,
                hasChanges = hasChanges,
                textGray = textGray
            )
        }
        
        Spacer(modifier = Modifier.height(12.dp))
        
        SettingsCard("PRUEBA DE CONEXIÓN", "🔗", accent) {
            // This section gets no hasChanges, so running a connection test never marks the
            // settings as changed.
            ConnectionTestSection(
                editedSettings = editedSettings,
                accent = accent,
                primary = primary,
                textGray = textGray
            )
        }
        
        Spacer(modifier = Modifier.height(12.dp))
        
        SettingsCard("INFORMACIÓN", "ℹ️", accent) {
            InformationSection()
        }
        
        Spacer(modifier = Modifier.height(20.dp))
        
        // 💾 Botón de guardado inferior, solo con cambios pendientes
        if (hasChanges.value) {
        // Same save steps as the header button; since this sits inside the if block, its
        // remembered lambda is dropped when hasChanges becomes false and created again on the next
        // change.
        val onBottomSaveClick = remember(onSaveSettings) {
            {
                val currentSettings = editedSettings.value
                onSaveSettings(currentSettings)
                hasChanges.value = false
            }
        }
            
            Button(
            onClick = onBottomSaveClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent)
            ) {
                Text(
                    text = "💾 GUARDAR CAMBIOS",
                    color = primary,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
