/*
 * Builds a dark-themed Compose chat screen for talking to a fixed roster of agents.
 * AgentChatScreen keeps the screen state in remembered MutableState holders and runs a one-time
 * startup effect. That effect checks the connection to the given base URL on the IO dispatcher,
 * then seeds a system welcome message. All state is passed to AgentChatContent, which builds the
 * body. ChatBubble draws one message, aligned by sender, with an HH:mm time, and AgentSelector
 * opens a menu over AGENTS and reports the chosen agent through a callback.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Order matters: AgentChatScreen selects index 0 by default, and AgentSelector lists the entries
 * in this order.
 */
val AGENTS = listOf(
    AgentInfo("ecco",     "ECCO Ω",     "🧠", Color(0xFFD4AF37), "Simbionte Cognitivo"),
    AgentInfo("ladybitx", "LadyBITx Ω", "🔏", Color(0xFF8B5CF6), "Auditora deóntica"),
    AgentInfo("namaah",   "Namaah Ω",   "🎨", Color(0xFF06B6D4), "Inteligencia de interfaz"),
    AgentInfo("escanor",  "Escanor Ω",  "⚡", Color(0xFFEF4444), "Telemetría de hardware"),
)

@Composable
fun AgentChatScreen(
    jollyRogersUrl: String = "http://192.168.1.92:3000",
    onBack: () -> Unit = {},
) {
    // The list is read-only, so any change must assign a new list to value; that assignment is
    // what triggers recomposition.
    val messages      = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val inputText     = remember { mutableStateOf("") }
    // Starts on the first entry, so an empty AGENTS would throw when the screen is first composed.
    val selectedAgent = remember { mutableStateOf(AGENTS[0]) }
    val isLoading     = remember { mutableStateOf(false) }
    // Stays false unless checkConnection changes it, and the catch below forces it back to false
    // if the check throws.
    val isConnected   = remember { mutableStateOf(false) }
    val listState     = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    val primary = Color(0xFF1B1F2E)
    val accent  = Color(0xFFD4AF37)
    val surface = Color(0xFF2A2F45)

    // Welcome message + connection check
    LaunchedEffect(Unit) {
        // Check connection
        try {
            // Moves the network check off the main thread; the state holder itself is handed over
            // rather than a result being returned.
            withContext(Dispatchers.IO) {
                checkConnection(jollyRogersUrl, isConnected)
            }
        } catch (_: Exception) { isConnected.value = false }

        // Runs only after the check finishes, whether it succeeded or failed, and replaces any
        // existing messages with this single system entry.
        messages.value = listOf(
            ChatMessage(
                content = "Bienvenido al Centro de Operaciones BUHONET Ω.\n\nSelecciona un agente y comienza a interactuar.",
                isUser  = false, agent = "system"
            )
        )
    }

    // Only primary is overridden, so every other role keeps the dark defaults and buttons pick up
    // the gold accent.
    val colorScheme = darkColorScheme(
        primary = accent,
    )

    MaterialTheme(colorScheme = colorScheme) {
        Surface(Modifier.fillMaxSize(), color = primary) {
            // Arguments are positional and must match AgentChatContent's parameter order; the
            // lambda it returns is invoked immediately.
            AgentChatContent(
                surface, listState,
                onBack, accent, isConnected, selectedAgent, messages,
                inputText, isLoading, coroutineScope, jollyRogersUrl
            )()
        }
    }
}

@Composable
fun ChatBubble(message: ChatMessage, agentColor: Color) {
    // User bubbles are solid grey, while agent bubbles use the agent colour at 15% alpha, for
    // example gold at 0.15f.
    val bubbleColor = if (message.isUser) Color(0xFF374151) else agentColor.copy(alpha = 0.15f)
    // Takes effect through the full-width Column, so user messages sit at the end edge and agent
    // messages at the start.
    val align       = if (message.isUser) Alignment.End else Alignment.Start

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = align) {
        // Caps the bubble at 300dp, so long text wraps instead of stretching across the screen.
        Box(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .background(bubbleColor, RoundedCornerShape(12.dp))
                .padding(12.dp)
        ) {
            // Placeholder messages show a spinner in the agent colour, with their content in
            // smaller grey text.
            if (message.isLoading) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = agentColor, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(message.content, color = Color.Gray, fontSize = 13.sp,
                         fontFamily = FontFamily.Monospace)
                }
            } else {
                Text(message.content, color = Color.White, fontSize = 14.sp,
                     fontFamily = FontFamily.Monospace)
            }
        }
        // A new formatter is created on every recomposition; the timestamp is read as epoch
        // milliseconds in the device's time zone and locale.
        val time = SimpleDateFormat("HH:mm", Locale.getDefault())
            .format(Date(message.timestamp))
        Text(time, modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
             color = Color(0xFF6B7280), fontSize = 10.sp)
    }
}

@Composable
fun AgentSelector(selectedAgent: AgentInfo, onAgentSelected: (AgentInfo) -> Unit) {
    // Open/closed state is local to this selector, so the parent only learns which agent was
    // chosen.
    val expanded = remember { mutableStateOf(false) }
    Box {
        Button(
            onClick  = { expanded.value = true },
            colors   = ButtonDefaults.buttonColors(containerColor = selectedAgent.color),
        ) { Text(selectedAgent.icon, fontSize = 18.sp) }
        // A dismiss request, such as tapping outside the menu, closes it without changing the
        // selection.
        DropdownMenu(expanded.value, { expanded.value = false }) {
            AGENTS.forEach { agent ->
                DropdownMenuItem(
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text(agent.icon, fontSize = 20.sp)
                            Column {
                                Text(agent.name, fontWeight = FontWeight.Bold, color = agent.color, fontSize = 14.sp)
                                Text(agent.description, color = Color.Gray, fontSize = 11.sp)
                            }
                        }
                    },
                    onClick = { onAgentSelected(agent); expanded.value = false }
                )
            }
        }
    }
}
