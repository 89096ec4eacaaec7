/*
 * Renders a live status card for an optional WebSocketClient, plus a standalone badge for a single
 * AgentEvent. RealTimeIndicator collects the client's event flow inside a LaunchedEffect.
 * Connection events update the status, and the other events are turned into short text lines
 * prepended to a bounded history. The status drives ConnectionDot and the header label, and the
 * history is drawn row by row through EventItem. EventBadge is independent and maps one event
 * straight to an icon, a colour and a label.
 */
package net.draronia.wonderlondon.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.collectLatest
import net.draronia.wonderlondon.net.AgentEvent
import net.draronia.wonderlondon.net.WebSocketClient

// ═══════════════════════════════════════════════════════════════════════════
// 🎨 REAL-TIME WEBSOCKET INDICATOR
// ═══════════════════════════════════════════════════════════════════════════

private val BasaltBlack = Color(0xFF02030A)
/**
 * Green, red and amber are the status colours, and ConnectionDot and the header label map each
 * status to the same one of these.
 */
private val EmeraldGreen = Color(0xFF10B981)
private val MysticPurple = Color(0xFF8B5CF6)
private val AlertRed = Color(0xFFEF4444)
private val WarningAmber = Color(0xFFF59E0B)
private val PolishedCopper = Color(0xFFB87333)

@Composable
fun RealTimeIndicator(
    webSocketClient: WebSocketClient?,
    modifier: Modifier = Modifier
) {
    // These states are remembered without a key, so a new client instance keeps the previous
    // status and history until its own events arrive.
    var connectionStatus by remember { mutableStateOf<ConnectionStatus>(ConnectionStatus.Disconnected) }
    var lastEvent by remember { mutableStateOf<AgentEvent?>(null) }
    // Newest lines come first, and the list never exceeds six entries. Each branch keeps only the
    // first four old lines and adds one or two new ones. For example, from six lines an
    // AgentStarted gives 2 + 4 = 6 and drops the two oldest, and an unmatched event gives 1 + 4 =
    // 5.
    var recentEvents by remember { mutableStateOf<List<String>>(emptyList()) }
    
    // Escuchar eventos
    LaunchedEffect(webSocketClient) {
        // Keyed on the client, so collection restarts when the instance changes. When the client
        // is null nothing is collected, and the card keeps whatever state it already holds. The
        // handlers never suspend, so collectLatest finishes each event before the next one.
        webSocketClient?.events?.collectLatest { event ->
            lastEvent = event
            
            // Connected, Disconnected and Error change only the status and leave the history
            // untouched. Every other event only adds history lines.
            when (event) {
                is AgentEvent.Connected -> connectionStatus = ConnectionStatus.Connected
                is AgentEvent.Disconnected -> connectionStatus = ConnectionStatus.Disconnected
                is AgentEvent.Error -> connectionStatus = ConnectionStatus.Error(event.message)
                is AgentEvent.AgentStarted -> {
                    // The pair is prepended as a unit, so within each pair the headline sits above
                    // its detail line.
                    recentEvents = listOf("🟢 ${event.agent} started", "🕐 ${event.timestamp}") + recentEvents.take(4)
                }
                is AgentEvent.AgentThinking -> {
                    // This line shows the route as from → to.
                    recentEvents = listOf("🤔 ${event.agent} thinking...", "📡 ${event.from} → ${event.to}") + recentEvents.take(4)
                }
                is AgentEvent.AgentResponding -> {
                    // This line prints to before from, the reverse of the thinking line above.
                    recentEvents = listOf("💬 ${event.agent} responding", "📡 ${event.to} → ${event.from}") + recentEvents.take(4)
                }
                is AgentEvent.AgentFinished -> {
                    // Latency is printed with an ms suffix, and tokens as a plain count.
                    recentEvents = listOf("✅ ${event.agent} finished", "⚡ ${event.latency}ms · ${event.tokens} tokens") + recentEvents.take(4)
                }
                is AgentEvent.SecurityAlert -> {
                    recentEvents = listOf("🚨 SECURITY: ${event.alert}", "⚠️ Severity: ${event.severity}") + recentEvents.take(4)
                }
                is AgentEvent.WormAppended -> {
                    recentEvents = listOf("📝 WORM block appended", "🔐 Block: ${event.blockId}") + recentEvents.take(4)
                }
                is AgentEvent.TelemetryChanged -> {
                    // The event carries no time here, so the line shows the local receive time in
                    // epoch milliseconds.
                    recentEvents = listOf("📊 Telemetry updated", "🕐 ${System.currentTimeMillis()}") + recentEvents.take(4)
                }
                is AgentEvent.GpuChanged -> {
                    recentEvents = listOf("🎮 GPU: ${event.util}% @ ${event.temp}°C", "🌡️ Thermal status updated") + recentEvents.take(4)
                }
                is AgentEvent.PowerChanged -> {
                    recentEvents = listOf("🔋 Battery: ${event.battery}% @ ${event.voltage}V", "⚡ Power status updated") + recentEvents.take(4)
                }
                else -> {
                    // Any other subtype, including AgentError, gets a single line. For an
                    // anonymous class, simpleName is null and the line reads "Event: null".
                    recentEvents = listOf("📡 Event: ${event::class.simpleName}") + recentEvents.take(4)
                }
            }
        }
    }
    
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = BasaltBlack.copy(alpha = 0.8f))
    ) {
        Column(
            modifier = Modifier.padding(12.dp)
        ) {
            // Header con indicador de conexión
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "🦉 REAL-TIME EVENTS",
                    color = MysticPurple,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The dot animates toward the same colour that the label beside it uses.
                    ConnectionDot(connectionStatus)
                    
                    Spacer(modifier = Modifier.width(6.dp))
                    
                    // These two mappings must stay in step with ConnectionDot, where Error and
                    // Disconnected are both shown in red.
                    Text(
                        text = when (connectionStatus) {
                            is ConnectionStatus.Connected -> "CONNECTED"
                            is ConnectionStatus.Disconnected -> "DISCONNECTED"
                            is ConnectionStatus.Connecting -> "CONNECTING..."
                            is ConnectionStatus.Error -> "ERROR"
                        },
                        color = when (connectionStatus) {
                            is ConnectionStatus.Connected -> EmeraldGreen
                            is ConnectionStatus.Disconnected -> AlertRed
                            is ConnectionStatus.Connecting -> WarningAmber
                            is ConnectionStatus.Error -> AlertRed
                        },
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // Separador
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(MysticPurple.copy(alpha = 0.3f))
            )
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // Últimos eventos
            if (recentEvents.isEmpty()) {
                Text(
                    text = "Waiting for events...",
                    color = PolishedCopper.copy(alpha = 0.5f),
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
            } else {
                // Only index 0, the newest line, is highlighted. For a two-line event, that is its
                // headline and not the detail line.
                recentEvents.forEachIndexed { index, event ->
                    EventItem(
                        text = event,
                        isHighlighted = index == 0
                    )
                }
            }
        }
    }
}

@Composable
fun ConnectionDot(status: ConnectionStatus) {
    // Sets the target colour, and the animation below blends to it over 300 ms whenever the status
    // changes.
    val targetColor = when (status) {
        is ConnectionStatus.Connected -> EmeraldGreen
        is ConnectionStatus.Disconnected -> AlertRed
        is ConnectionStatus.Connecting -> WarningAmber
        is ConnectionStatus.Error -> AlertRed
    }
    
    val color by animateColorAsState(targetValue = targetColor, animationSpec = tween(300))
    
    // Animación de pulso para conectado
    val infiniteTransition = rememberInfiniteTransition()
    // The pulse cycles alpha from 0.6 to 1.0 and back, one second each way. The transition always
    // runs, but it is applied only when the status is Connected.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.6f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000),
            repeatMode = RepeatMode.Reverse
        )
    )
    
    Box(
        modifier = Modifier
            .size(8.dp)
            .clip(CircleShape)
            .background(
                color.copy(alpha = if (status is ConnectionStatus.Connected) pulseAlpha else 1f)
            )
    )
}

@Composable
fun EventItem(text: String, isHighlighted: Boolean) {
    // The newest row gets solid green text, and older rows get copper at 70% alpha.
    val color = if (isHighlighted) EmeraldGreen else PolishedCopper.copy(alpha = 0.7f)
    
    // Modifier order matters here. The outer vertical padding comes before the background, so
    // highlighted tints do not touch neighbouring rows. The inner padding then insets the text
    // inside the tint.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .then(
                if (isHighlighted) Modifier.background(MysticPurple.copy(alpha = 0.1f))
                else Modifier
            )
            .padding(horizontal = 4.dp, vertical = 2.dp)
    ) {
        Text(
            text = text,
            color = color,
            fontSize = 10.sp,
            fontWeight = if (isHighlighted) FontWeight.Bold else FontWeight.Normal,
            fontFamily = FontFamily.Monospace
        )
    }
}

@Composable
fun EventBadge(event: AgentEvent, modifier: Modifier = Modifier) {
    // The Triple is destructured positionally as icon, colour and label, so each branch must keep
    // that order. Unlisted subtypes fall back to a copper dot labelled Event.
    val (icon, color, label) = when (event) {
        is AgentEvent.Connected -> Triple("●", EmeraldGreen, "Connected")
        is AgentEvent.Disconnected -> Triple("●", AlertRed, "Disconnected")
        is AgentEvent.AgentStarted -> Triple("▶", EmeraldGreen, event.agent)
        is AgentEvent.AgentThinking -> Triple("🤔", WarningAmber, event.agent)
        is AgentEvent.AgentResponding -> Triple("💬", MysticPurple, event.agent)
        is AgentEvent.AgentFinished -> Triple("✓", EmeraldGreen, event.agent)
        is AgentEvent.AgentError -> Triple("✗", AlertRed, event.agent)
        is AgentEvent.SecurityAlert -> Triple("🚨", AlertRed, "SECURITY")
        is AgentEvent.WormAppended -> Triple("📝", PolishedCopper, "WORM")
        is AgentEvent.TelemetryChanged -> Triple("📊", MysticPurple, "Telemetry")
        is AgentEvent.GpuChanged -> Triple("🎮", MysticPurple, "GPU")
        is AgentEvent.PowerChanged -> Triple("🔋", WarningAmber, "Power")
        else -> Triple("●", PolishedCopper, "Event")
    }
    
    // The background is the event colour at 15% alpha, a faint tint behind the full-colour label.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(4.dp),
        color = color.copy(alpha = 0.15f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon text sets no colour of its own.
            Text(text = icon, fontSize = 10.sp)
            Spacer(modifier = Modifier.width(4.dp))
            // Agent events show the agent name, and all other events show a fixed category word.
            Text(
                text = label,
                color = color,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
