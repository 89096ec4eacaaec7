/*
 * Builds the settings screen in Compose. It edits a working copy of the settings held in a
 * MutableState, and tracks a separate flag for pending changes. SettingsScreen creates both states
 * and passes them to SettingsScreenContent, which lays out one card per section and hands the same
 * two states to each section. Each section replaces the whole copy with a new one through copy()
 * and raises the flag. Either save button passes the current copy to the callback and clears the
 * flag. The connection test reads the unsaved copy and runs a blocking HTTP GET on the IO
 * dispatcher.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Pantalla de configuración: edita una copia de [settings] y solo la entrega a [onSave] al
 * guardar; volver sin guardar descarta la copia.
 */
@Composable
fun SettingsScreen(
    settings: AppSettings,
    onSave: (AppSettings) -> Unit,
    onBack: () -> Unit
) {
    // These colors are passed down as parameters. primary serves as both the screen background and
    // the text color drawn on accent-colored buttons.
    val primary = Color(0xFF1B1F2E)
    val accent = Color(0xFFD4AF37)
    val textGray = Color(0xFF9CA3AF)

    // Keyed on settings, so when the caller passes a different settings object the working copy
    // restarts from it. The unkeyed hasChanges below keeps its value across that restart.
    val editedSettings = remember(settings) { mutableStateOf(settings) }
    val hasChanges = remember { mutableStateOf(false) }

    // Setting accent as the scheme's primary color means Material components that default to
    // primary, such as focused fields, pick up the accent without per-call colors.
    MaterialTheme(colorScheme = darkColorScheme(primary = accent)) {
        Surface(modifier = Modifier.fillMaxSize(), color = primary) {
            SettingsScreenContent(
                editedSettings = editedSettings,
                hasChanges = hasChanges,
                accent = accent,
                primary = primary,
                textGray = textGray,
                onBack = onBack,
                onSaveSettings = onSave
            )
        }
    }
}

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
    // The scroll modifier comes before padding, so the 16dp inset belongs to the scrolled content
    // and moves with it.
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
                // The back button only calls onBack. The working copy is not handed anywhere, so
                // leaving this way drops unsaved edits.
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
            
        // The lambda captures the MutableState and reads .value only when clicked. It therefore
        // sends the edits made up to that moment, even though it is rebuilt only when
        // onSaveSettings changes.
        val onSaveClick = remember(onSaveSettings) {
            {
                val currentSettings = editedSettings.value
                onSaveSettings(currentSettings)
                // Clearing the flag after handing off disables the header button and removes the
                // bottom button until the next edit sets it again.
                hasChanges.value = false
            }
        }
        
                // The button is enabled only while hasChanges is true. The same flag picks its
                // color, so it looks inactive whenever there is nothing to save.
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
            // Each section receives the same two states, so edits from every card accumulate in
            // one copy and any edit enables saving.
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
            NotificationsSwitch(
                editedSettings = editedSettings,
                hasChanges = hasChanges
            ).run { invoke() }
        }
        
        Spacer(modifier = Modifier.height(12.dp))
        
        SettingsCard("APARIENCIA", "🎨", accent) {
            DarkModeAndLanguageSettings(
                editedSettings = editedSettings,
                hasChanges = hasChanges,
                textGray = textGray
            ).run { invoke() }
        }
        
        Spacer(modifier = Modifier.height(12.dp))
        
        SettingsCard("PRUEBA DE CONEXIÓN", "🔗", accent) {
            // The test receives the working copy rather than the saved settings, so it checks
            // values that have not been saved yet.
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
        // This remember lives inside the if block. When hasChanges goes false the lambda leaves
        // composition, and it is recreated the next time the block appears.
        val onBottomSaveClick = remember(onSaveSettings) {
            {
                val currentSettings = editedSettings.value
                onSaveSettings(currentSettings)
                hasChanges.value = false
            }
        }
            
            // The full-width bottom button repeats the header save. It exists only while edits are
            // pending.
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

/** Tarjeta de una sección: cabecera con icono y título, y el contenido debajo. */
@Composable
fun SettingsCard(
    title: String,
    icon: String,
    accent: Color,
    content: @Composable ColumnScope.() -> Unit
) {
    // The card keeps a fixed container color of its own, independent of the theme's scheme.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF2A2F45))
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "$icon $title",
                color = accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            // Content runs in the Column's scope, so the section's rows stack under the title with
            // the same 8dp spacing.
            content()
        }
    }
}

// Campo de texto de la configuración con los colores de la pantalla.
@Composable
private fun SettingsTextField(
    label: String,
    value: String,
    numeric: Boolean,
    onValueChange: (String) -> Unit
) {
    // The numeric option only chooses the keyboard shown. Typed or pasted text is not filtered,
    // which is why the numeric callers parse with toIntOrNull.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(text = label, fontFamily = FontFamily.Monospace) },
        singleLine = true,
        keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = Color(0xFFD4AF37),
            unfocusedBorderColor = Color(0xFF4B5563)
        )
    )
}

/**
 * IP, puertos del cockpit y del gateway, host remoto y conexión automática. Los puertos guardan
 * su texto aparte: un texto que no es un número se muestra pero no cambia el puerto.
 */
@Composable
fun ServerSettingsSection(
    editedSettings: MutableState<AppSettings>,
    hasChanges: MutableState<Boolean>
) {
    // Port fields keep their raw text in separate state, seeded once from the copy. Typing "80a"
    // shows "80a" but keeps the last valid port. Clearing the field to "" also leaves the last
    // valid port in the copy.
    val cockpitPortText = remember { mutableStateOf(editedSettings.value.cockpitPort.toString()) }
    val gatewayPortText = remember { mutableStateOf(editedSettings.value.gatewayPort.toString()) }

    // The IP is stored exactly as typed, with no parsing. Every keystroke replaces the copy and
    // marks a change.
    SettingsTextField("IP del servidor", editedSettings.value.jollyRogersIp, numeric = false) { ip ->
        editedSettings.value = editedSettings.value.copy(jollyRogersIp = ip)
        hasChanges.value = true
    }
    // Only text that toIntOrNull accepts reaches the copy. For example, "8080" sets cockpitPort to
    // 8080 and flags a change, while an unparsable string updates only the displayed text.
    SettingsTextField("Puerto cockpit", cockpitPortText.value, numeric = true) { text ->
        cockpitPortText.value = text
        text.toIntOrNull()?.let { port ->
            editedSettings.value = editedSettings.value.copy(cockpitPort = port)
            hasChanges.value = true
        }
    }
    // Same pattern as the cockpit port, writing gatewayPort instead.
    SettingsTextField("Puerto gateway", gatewayPortText.value, numeric = true) { text ->
        gatewayPortText.value = text
        text.toIntOrNull()?.let { port ->
            editedSettings.value = editedSettings.value.copy(gatewayPort = port)
            hasChanges.value = true
        }
    }
    // The remote host, like the IP, is copied verbatim on every change.
    SettingsTextField("Host remoto", editedSettings.value.remoteHost, numeric = false) { host ->
        editedSettings.value = editedSettings.value.copy(remoteHost = host)
        hasChanges.value = true
    }
    // Each toggle writes the new boolean into a fresh copy and flags a change, even if the user
    // toggles back to the original value.
    SettingsSwitch(
        title = "Conexión automática",
        checked = editedSettings.value.autoConnect,
        onCheckedChange = { enabled: Boolean ->
            editedSettings.value = editedSettings.value.copy(autoConnect = enabled)
            hasChanges.value = true
        }
    )
}

/** Frecuencia de refresco de la telemetría, en milisegundos. */
@Composable
fun TelemetrySettingsSection(
    editedSettings: MutableState<AppSettings>,
    hasChanges: MutableState<Boolean>
) {
    // Same text-then-parse scheme as the ports. Typing "500" stores 500 ms, and a blank field
    // keeps the previous rate.
    val rateText = remember { mutableStateOf(editedSettings.value.telemetryRefreshRate.toString()) }
    SettingsTextField("Refresco (ms)", rateText.value, numeric = true) { text ->
        rateText.value = text
        text.toIntOrNull()?.let { rate ->
            editedSettings.value = editedSettings.value.copy(telemetryRefreshRate = rate)
            hasChanges.value = true
        }
    }
}

/**
 * Prueba `http://ip:puertoCockpit/api/health` con los valores editados (aún sin guardar) y
 * muestra el resultado.
 */
@Composable
fun ConnectionTestSection(
    editedSettings: MutableState<AppSettings>,
    accent: Color,
    primary: Color,
    textGray: Color
) {
    // testing disables the button while a request is running, so taps cannot start overlapping
    // requests. result holds the last message, or null before any test.
    val testing = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<String?>(null) }
    // This scope is tied to the composition. Leaving the screen cancels the launched coroutine, so
    // a late response is not written to these states.
    val scope = rememberCoroutineScope()

    val url = "http://${editedSettings.value.jollyRogersIp}:${editedSettings.value.cockpitPort}/api/health"
    Text(text = url, color = textGray, fontSize = 12.sp, fontFamily = FontFamily.Monospace)

    Button(
        onClick = {
            testing.value = true
            result.value = null
            scope.launch {
                // The blocking call runs on the IO dispatcher. The resulting string is assigned
                // after withContext returns to the scope's own dispatcher.
                result.value = withContext(Dispatchers.IO) {
                    try {
                        // A new client is built on every tap. Its 5-second connect and read
                        // timeouts bound how long an unreachable host keeps the spinner up.
                        val client = OkHttpClient.Builder()
                            .connectTimeout(5, TimeUnit.SECONDS)
                            .readTimeout(5, TimeUnit.SECONDS)
                            .build()
                        // OkHttp's url() throws IllegalArgumentException for text that is not a
                        // valid HTTP URL, such as an empty IP. The catch below turns that into the
                        // "Sin conexión" message.
                        val req = Request.Builder().url(url).get().build()
                        // use() closes the response body. isSuccessful covers codes 200–299, so a
                        // 503 produces "❌ El servidor respondió HTTP 503".
                        client.newCall(req).execute().use { resp ->
                            if (resp.isSuccessful) "✅ Conexión exitosa (HTTP ${resp.code})"
                            else "❌ El servidor respondió HTTP ${resp.code}"
                        }
                    } catch (e: Exception) {
                        "❌ Sin conexión: ${e.message}"
                    }
                }
                // The flag is cleared only after result is set, so the button comes back at the
                // same time the message appears.
                testing.value = false
            }
        },
        enabled = !testing.value,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = accent)
    ) {
        // While testing, a small spinner replaces the button label.
        if (testing.value) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = primary, strokeWidth = 2.dp)
        } else {
            Text(
                text = "🔗 PROBAR CONEXIÓN",
                color = primary,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        }
    }

    // The text color is chosen from the message's leading check mark. Only the success branch
    // above starts with "✅".
    result.value?.let {
        Text(
            text = it,
            color = if (it.startsWith("✅")) Color(0xFF10B981) else Color(0xFFEF4444),
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

/** Datos de la app. */
@Composable
fun InformationSection() {
    Text(text = "WONDERLONDON Ω v3.0", color = Color.White, fontFamily = FontFamily.Monospace)
    Text(text = "Terminal ILU RIC08 Ω", color = Color.Gray, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    Text(text = "Firma: ECDSA P-256 · Android Keystore", color = Color.Gray, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
}

/** Fila con título y un interruptor. */
@Composable
fun SettingsSwitch(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // SpaceBetween pushes the switch to the far right, whatever the title's length.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = Color.White, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedThumbColor = Color(0xFFD4AF37))
        )
    }
}

/** Chip de idioma; resaltado cuando está seleccionado. */
@Composable
fun LanguageChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The modifiers apply in order: background, then clickable, then padding. So the rounded fill
    // and the click target both cover the padded area.
    Text(
        text = label,
        color = if (selected) Color(0xFF1B1F2E) else Color.White,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier
            .background(if (selected) Color(0xFFD4AF37) else Color(0xFF374151), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    )
}
