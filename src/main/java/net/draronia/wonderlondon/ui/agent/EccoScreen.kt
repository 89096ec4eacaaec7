/*
 * Shows an agent control screen that connects to a server over a WebSocket and turns incoming
 * agent events into text for a response log. A second loop sends a chat health check every five
 * seconds and records the outcome in the screen's status state. All screen state lives in
 * remembered mutable states. The two launched effects are keyed on Unit, so each starts once when
 * the screen enters composition, and the disposable effect disconnects the manager when it leaves.
 * The quick-action buttons only replace the log text, and the helper composables at the end draw
 * the status rows, action buttons and badges.
 */
package net.draronia.wonderlondon.ui.agent

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import net.draronia.wonderlondon.log.AppLogger
import net.draronia.wonderlondon.net.AgentEvent
import net.draronia.wonderlondon.net.WebSocketClient
import net.draronia.wonderlondon.net.WebSocketManager

/**
 * Ecco Agent Shell
 *
 * Shows: Ecco status, capability modules, quick actions,
 * response log, and a query input field.
 */
@Composable
fun EccoScreen(
  jollyRogersUrl: String = "http://192.168.1.92:3000",
  onBack: () -> Unit = {},
) {
  // Holds the connection flag, model and last reply shown in the status rows; only the polling
  // loop writes it.
  val state = remember { mutableStateOf(EccoState()) }
  val queryText = remember { mutableStateOf("") }
  // Log text shared by three writers: "chat" events and agent start/finish replace it, "log"
  // events append a new line, and quick actions replace it. For example, "Ecco: hi" followed by a
  // "log" event with data "step1" gives two lines.
  val responseLog = remember { mutableStateOf("") }
  val scrollState = rememberScrollState()
  // Keeps the client returned by connect so its event flow can be collected below.
  val wsRef = remember { mutableStateOf<WebSocketClient?>(null) }
  val surface = Color(0xFF1B1F2E)
  val accent = Color(0xFFD4AF37)

  // Connect once to Jolly Rogers WebSocket.
  LaunchedEffect(Unit) {
    // collect suspends until the event flow ends. Any exception, including a JSONObject parse
    // failure on malformed event data, stops collection and is only logged, with no reconnect
    // attempted here.
    try {
      wsRef.value = WebSocketManager.connect(jollyRogersUrl)
      // If connect returns null, the safe call skips collection and the effect simply ends.
      // Unknown events with types other than "chat" or "log" are ignored, and optString yields an
      // empty string when the "data" key is absent.
      wsRef.value?.events?.collect { event ->
        when (event) {
          is AgentEvent.Unknown -> when (event.type) {
            "chat" -> responseLog.value = "Ecco: ${JSONObject(event.data).optString("data")}"
            "log" -> responseLog.value = responseLog.value + "\n${JSONObject(event.data).optString("data")}"
          }
          is AgentEvent.AgentStarted -> responseLog.value = "Flea deployed. Agents arriving..."
          is AgentEvent.AgentFinished -> responseLog.value = "Job complete. latency: ${event.latency}ms"
          else -> {}
        }
      }
    } catch (e: Exception) {
      AppLogger.e("EccoScreen", "WebSocket error: ${e.message}")
    }
  }

  // Disconnects through the manager rather than through wsRef when the screen leaves composition.
  DisposableEffect(Unit) {
    onDispose { WebSocketManager.disconnect() }
  }

  // Poll Ecco's status every 5 seconds off the main thread.
  LaunchedEffect(Unit) {
    // Runs until the effect is cancelled on leaving composition; the delay is where that
    // cancellation takes effect.
    while (true) {
      try {
        // Runs the blocking chat call on the IO dispatcher so it stays off the main thread.
        withContext(Dispatchers.IO) {
          // Lightweight health check — just confirms Jolly Rogers is alive.
          val response = OmniServerClient
            .chat(baseUrl = jollyRogersUrl,
              userText = "__ping__",
              messages = emptyList())
          // Stores at most 200 characters of the reply; the status row later shows only the first
          // 40 of those.
          state.value = state.value.copy(
            isConnected = true,
            lastResponse = response.text.take(200),
          )
        }
      } catch (e: Exception) {
        // Any failure marks the screen offline. The positional arguments fill the first two
        // constructor parameters of EccoState in declaration order, and polling resumes after the
        // delay.
        state.value = state.value.copy(false, "OFFLINE")
      }
      // Waits after each attempt, so the period is five seconds plus the time the call takes.
      delay(5000)
    }
  }

  // Uses the dark scheme with the gold accent as its primary colour.
  MaterialTheme(colorScheme = darkColorScheme(primary = accent)) {
    Surface(modifier = Modifier.fillMaxSize(), color = surface) {
      // Scrolls vertically so the content stays reachable when it is taller than the screen.
      Column(
        modifier = Modifier
          .fillMaxSize()
          .padding(16.dp)
          .verticalScroll(scrollState),
      ) {
        // ── Header ──
        Row(horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
          modifier = Modifier.fillMaxWidth()) {
          Column {
            Text("◆ Ecco — The Apiary", color = accent, fontSize = 16.sp,
              fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Text("The flea walks, and the skies part.", color = Color.Gray,
              fontSize = 11.sp, fontFamily = FontFamily.Monospace)
          }
          // Leaves navigation to the caller through onBack.
          Button(onClick = { onBack() },
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF333333))) {
            Text("← BACK", color = Color.White, fontSize = 10.sp,
              fontFamily = FontFamily.Monospace)
          }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // ── Status ──
        Column(modifier = Modifier.fillMaxWidth()) {
          // The shown status follows state.value.isConnected, which the polling loop updates every
          // cycle.
          StatusRow("Status", if (state.value.isConnected) "◆ ONLINE" else "○ OFFLINE")
          StatusRow("Model", state.value.model)
          // Truncates the reply to 40 characters so one row holds it.
          StatusRow("Reply", state.value.lastResponse.take(40))
          StatusRow("Capabilities", "nvSRAM / Groq / OmniServer / WebSocket / Scanner")
        }

        Spacer(modifier = Modifier.height(12.dp))

        // ── Quick Actions ──
        Text("QUICK ACTIONS", color = accent, fontSize = 11.sp,
          fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)

        Spacer(modifier = Modifier.height(6.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
          modifier = Modifier.fillMaxWidth()) {
          // weight(1f) gives each of the three chips an equal third of the row width; these
          // handlers only set placeholder log text.
          QuickActionChip("⚡ Ping Ecco", modifier = Modifier.weight(1f)) {
            responseLog.value = "Pinging..."
          }
          QuickActionChip("🩺 Gemini Health", modifier = Modifier.weight(1f)) {
            responseLog.value = "Checking..."
          }
          QuickActionChip("😏 Swarm Status", modifier = Modifier.weight(1f)) {
            responseLog.value = "Scanning..."
          }
        }

        Spacer(modifier = Modifier.height(4.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
          modifier = Modifier.fillMaxWidth()) {
          // The two chips in this row each take half of its width.
          QuickActionChip("🔐 Unlock nvSRAM", modifier = Modifier.weight(1f)) {
            responseLog.value = "Enter passphrase in Autobot Shell"
          }
          QuickActionChip("🪝 Deploy Fleas", modifier = Modifier.weight(1f)) {
            responseLog.value = "Fleas ready at Jolly Rogers"
          }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // ── Response Log ──
        Text("RESPONSE LOG", color = accent, fontSize = 11.sp,
          fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)

        Spacer(modifier = Modifier.height(6.dp))

        // Shows the placeholder until any writer puts text in the log.
        Text(
          text = responseLog.value.ifEmpty { "Awaiting Ecco's first transmission..." },
          color = Color(0xFF00FF88),
          fontSize = 10.sp,
          fontFamily = FontFamily.Monospace,
          modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        )

        Spacer(modifier = Modifier.height(12.dp))

        // ── Query Input ──
        Text("QUERY ECCO", color = accent, fontSize = 11.sp,
          fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)

        Spacer(modifier = Modifier.height(4.dp))

        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
          modifier = Modifier.fillMaxWidth()) {
          Text("ò.ó❯ ", color = Color(0xFF00FF88), fontSize = 12.sp,
            fontFamily = FontFamily.Monospace)
          // Shows "_" while the query text is empty.
          Text(
            text = queryText.value.ifEmpty { "_" },
            color = Color.White,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier
              .clickable {
              }
              .padding(4.dp),
          )
        }

        Text("Tap anywhere to compose", color = Color.DarkGray, fontSize = 9.sp,
          fontFamily = FontFamily.Monospace)
      }
    }
  }
}

/**
 * Stacks an icon above a grey, centred label.
 */
@Composable
fun CapabilityBadge(label: String, icon: String) {
  Column(horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) {
    Text(text = icon, fontSize = 24.sp)
    Text(label, color = Color.Gray, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
  }
}

/**
 * Puts the label at the left and the value at the right with SpaceBetween, top-aligned so that a
 * wrapped value lines up with its label's first line.
 */
@Composable
fun StatusRow(label: String, value: String) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(vertical = 4.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = androidx.compose.ui.Alignment.Top,
  ) {
    Text(label, color = Color.Gray, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    Text(value, color = Color.White, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
  }
}

/**
 * Passes the caller's modifier straight to the Button, so a weight set inside a Row applies to the
 * button itself.
 */
@Composable
fun QuickActionChip(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
  Button(
    onClick = onClick,
    modifier = modifier,
    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF374151)),
  ) {
    Text(text, color = Color(0xFFD4AF37), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
  }
}
