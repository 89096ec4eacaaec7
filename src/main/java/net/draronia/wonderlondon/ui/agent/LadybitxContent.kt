package net.draronia.wonderlondon.ui.agent

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
 * LadyBITx body: header, WORM status, security chips that fill the query, the audit query and
 * button (SubmitAuditAction) and the response.
 */
@Composable
internal fun LadybitxContent(
    scroll: ScrollState,
    accent: Color,
    onBack: () -> Unit,
    state: MutableState<LadybitxState>,
    queryText: MutableState<String>,
    responseText: MutableState<String>,
) {
    // The whole body scrolls as one column, so every card is composed at once, and the caller's
    // ScrollState keeps the position.
    Column(modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(scroll)) {
        AgentHeader("🔏 LadyBITx Ω", "Auditora deóntica", accent, onBack)

        Spacer(Modifier.height(12.dp))

        // ── Estado WORM ──
        Card(modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF111827))) {
            Column(modifier = Modifier.padding(16.dp)) {
                // Reading state.value here subscribes this composable, so each state written by
                // fetchLadybitx redraws the card.
                StatusRow("Conexión", if (state.value.isConnected) "◆ ONLINE" else "○ OFFLINE")
                StatusRow("WORM", state.value.wormStatus)
                StatusRow("Bloques", state.value.wormBlocks.toString())
                StatusRow("Integridad", state.value.integrityStatus)
            }
        }

        Spacer(Modifier.height(12.dp))

        // ── Acciones de seguridad: cada chip sustituye la consulta ──
        Text("🛡️ Acciones de Seguridad", color = accent, fontSize = 14.sp,
            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(8.dp))
        // weight(1f) on both chips splits the row into equal halves after the 8 dp gap.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // This sets the text the user sees in the query field below, and it can still be
            // edited before submitting.
            SecurityActionChip("Verificar WORM", Modifier.weight(1f)) {
                queryText.value = "Verificar integridad de la cadena WORM"
            }
            SecurityActionChip("Auditar Firmas", Modifier.weight(1f)) {
                queryText.value = "Auditar firmas de operaciones"
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SecurityActionChip("Escanear Red", Modifier.weight(1f)) {
                queryText.value = "Escanear la red en busca de amenazas"
            }
            SecurityActionChip("Revisar Logs", Modifier.weight(1f)) {
                queryText.value = "Revisar logs de seguridad"
            }
        }

        Spacer(Modifier.height(12.dp))

        // ── Consulta de auditoría ──
        AgentQueryField(queryText.value, { queryText.value = it }, "Consulta de auditoría...", accent)

        Spacer(Modifier.height(8.dp))

        // remember has no key, so it keeps the holder passed on first composition. Callers must
        // pass the same state, queryText and responseText holders for this composable's lifetime.
        // The holder, not its value, is captured, so later writes still show.
        val buttonContent = remember { AuditButtonContent.Impl(state) }
        Button(
            onClick = remember { SubmitAuditAction.Impl(queryText, state, responseText) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = accent),
        ) { buttonContent(this) }

        Spacer(Modifier.height(12.dp))

        val responseContent = remember { AuditResponseContent.Impl(responseText) }
        Card(modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF111827))) {
            // The content runs with the Card's ColumnScope as receiver.
            responseContent(this)
        }
    }
}

/** Cabecera de las pantallas de agente: nombre en [accent], su papel debajo y ← VOLVER. */
@Composable
internal fun AgentHeader(title: String, subtitle: String, accent: Color, onBack: () -> Unit) {
    // SpaceBetween puts the title block at the start and the back button at the end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text(title, color = accent, fontSize = 20.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Text(subtitle, color = Color.Gray, fontSize = 12.sp,
                fontFamily = FontFamily.Monospace)
        }
        Button(onClick = onBack,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF374151))) {
            Text("← VOLVER", fontFamily = FontFamily.Monospace)
        }
    }
}

/** Campo de consulta de las pantallas de agente: texto blanco y borde en [accent] con foco. */
@Composable
internal fun AgentQueryField(value: String, onValueChange: (String) -> Unit, placeholder: String, accent: Color) {
    // Only the focused border is set, so the unfocused border keeps the theme's default color.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, fontFamily = FontFamily.Monospace) },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = accent,
        ),
    )
}
