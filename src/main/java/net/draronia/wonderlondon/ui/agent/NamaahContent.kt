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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Namaah body: header, the counts polled from the cockpit, design chips that fill the query, the
 * design query and button (NamaahSubmitAction) and the response.
 */
@Composable
internal fun NamaahContent(
    scroll: ScrollState,
    accent: Color,
    onBack: () -> Unit,
    state: NamaahState,
    chatInput: String,
    onChatInput: (String) -> Unit,
    chatResponse: String,
    onChatResponse: (String) -> Unit,
) {
    // The whole body scrolls as one column, and the caller's ScrollState keeps the position.
    Column(modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(scroll)) {
        AgentHeader("🎨 Namaah Ω", "Inteligencia de interfaz", accent, onBack)

        Spacer(Modifier.height(12.dp))

        // ── Estado ──
        Card(modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF111827))) {
            Column(modifier = Modifier.padding(16.dp)) {
                // state is a plain value, so the card changes only when the caller recomposes with
                // a new NamaahState.
                StatusRow("Conexión", if (state.isConnected) "◆ ONLINE" else "○ OFFLINE")
                StatusRow("Agentes activos", state.activeAgents.toString())
                StatusRow("Nodos en marcha", state.nodesRunning.toString())
                StatusRow("Tareas completadas", state.tasksCompleted.toString())
                StatusRow("Tareas de agentes", state.agentTasks.toString())
                // A zero here may also mean the cockpit omitted the field, since fetchNamaah
                // defaults missing values to 0.
                StatusRow("CPU", "${state.cpuLoad}%")
                StatusRow("GPU", "${state.gpuTemp}°C")
            }
        }

        Spacer(Modifier.height(12.dp))

        // ── Acciones de diseño: cada chip sustituye la consulta ──
        Text("✨ Acciones de Diseño", color = accent, fontSize = 14.sp,
            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips store nothing here; the text reaches the field only through the caller's
            // chatInput on the next recomposition.
            DesignActionChip("Paleta", Modifier.weight(1f)) { onChatInput("Proponer una paleta de color") }
            DesignActionChip("Layout", Modifier.weight(1f)) { onChatInput("Revisar el layout de la pantalla") }
        }
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DesignActionChip("Tipografía", Modifier.weight(1f)) { onChatInput("Sugerir tipografía") }
            DesignActionChip("Accesibilidad", Modifier.weight(1f)) { onChatInput("Auditar accesibilidad") }
        }

        Spacer(Modifier.height(12.dp))

        // ── Consulta de diseño ──
        AgentQueryField(chatInput, onChatInput, "Consulta de diseño...", accent)

        Spacer(Modifier.height(8.dp))

        // The screen keeps its values hoisted, so the action runs on holders of the current values
        // and its response is handed back.
        Button(
            onClick = {
                val response = mutableStateOf(chatResponse)
                NamaahSubmitAction(mutableStateOf(chatInput), mutableStateOf(state), response)()
                onChatResponse(response.value)
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = accent),
        ) { NamaahButtonContent(mutableStateOf(state))(this) }

        Spacer(Modifier.height(12.dp))

        Card(modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF111827))) {
            // This holder is not remembered. Each recomposition makes a new one holding the
            // current chatResponse, so the response shown follows the caller's value.
            NamaahResponseContent(mutableStateOf(chatResponse))(this)
        }
    }
}
