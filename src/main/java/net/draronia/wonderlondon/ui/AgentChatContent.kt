/*
 * Renders a full-screen agent chat built with Jetpack Compose from state holders owned by the
 * caller. invoke() reads them to draw, from top to bottom, a top bar (back button, connection
 * status, agent picker), a banner for the chosen agent, the message list and an input bar. Typing
 * and picking an agent write straight back into those holders. The send button trims the input and
 * then runs sendMessageAction with the same holders, scope, list state and URL. Any later change
 * to these values, from here or from the caller, triggers recomposition.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own: every changing value is a MutableState passed in, so writes made here
 * are seen by the caller, and the caller's writes redraw this screen.
 */
internal class AgentChatContent(
  private val surface: Color,
  private val listState: LazyListState,
  private val onBack: () -> Unit,
  private val accent: Color,
  private val isConnected: MutableState<Boolean>,
  private val selectedAgent: MutableState<AgentInfo>,
  private val messages: MutableState<List<ChatMessage>>,
  private val inputText: MutableState<String>,
  private val isLoading: MutableState<Boolean>,
  private val coroutineScope: CoroutineScope,
  private val jollyRogersUrl: String,
) {
  /** Invoked by [AgentChatScreen]. */
  @Composable
  operator fun invoke() {
    // Only the message list takes weight(1f), so it gets whatever height the bars leave and the
    // input bar stays pinned to the bottom.
    Column(
      modifier = Modifier.fillMaxSize(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // TopBar
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .background(surface)
          .padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Back button
        Button(
          onClick = onBack,
          colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF374151))
        ) {
          // Calls onBack and nothing else; no chat state is reset here.
          Text("← VOLVER", fontFamily = FontFamily.Monospace)
        }
        
        // Title
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
          Text(
            "💬 AGENT CHAT",
            color = accent,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
          )
          // The dot and the label both key off isConnected.value: green with "CONECTADO" when
          // true, red with "DESCONECTADO" when false.
          Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
          ) {
            // Status indicator
            Box(
              Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(if (isConnected.value) Color(0xFF10B981) else Color(0xFFEF4444))
            )
            Spacer(Modifier.width(4.dp))
            Text(
              if (isConnected.value) "CONECTADO" else "DESCONECTADO",
              color = if (isConnected.value) Color(0xFF10B981) else Color(0xFFEF4444),
              fontSize = 10.sp,
              fontFamily = FontFamily.Monospace
            )
          }
        }
        
        // Agent selector
        AgentSelector(
          selectedAgent = selectedAgent.value,
          onAgentSelected = { selectedAgent.value = it },
        )
      }
      
      // Agent info banner
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .background(selectedAgent.value.color.copy(alpha = 0.1f))
          .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // The whole banner reads selectedAgent.value, so picking a different agent in the selector
        // redraws the icon, name, description and background tint at once.
        Text(selectedAgent.value.icon, fontSize = 24.sp)
        Spacer(Modifier.width(12.dp))
        Column {
          Text(
            selectedAgent.value.name,
            color = selectedAgent.value.color,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
          )
          Text(
            selectedAgent.value.description,
            color = Color.Gray,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
          )
        }
      }
      
      // Messages list
      LazyColumn(
        modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
        state = listState,
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // With no messages, a single welcome item takes the list's place. It is swapped out as
        // soon as messages holds at least one entry.
        if (messages.value.isEmpty()) {
          item {
            Column(
              modifier = Modifier.fillMaxWidth().padding(32.dp),
              horizontalAlignment = Alignment.CenterHorizontally
            ) {
              Text("👋", fontSize = 48.sp)
              Spacer(Modifier.height(16.dp))
              Text(
                "Bienvenido al Agent Chat",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
              )
              Spacer(Modifier.height(8.dp))
              Text(
                "Selecciona un agente y empieza a chatear",
                color = Color.Gray,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
              )
            }
          }
        } else {
          // The items have no keys, so they are tracked by position. Every bubble takes the color
          // of the agent selected right now, not the one in use when it was sent, so switching
          // agents recolors the whole history.
          items(messages.value) { message ->
            ChatBubble(
              message = message,
              agentColor = selectedAgent.value.color
            )
          }
        }
      }
      
      // Input bar
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .background(surface)
          .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
      ) {
        // The field is read-only while a reply is loading or when disconnected. Each edit
        // overwrites inputText.value, and that also re-evaluates the send button's enabled check.
        OutlinedTextField(
          value = inputText.value,
          onValueChange = { inputText.value = it },
          modifier = Modifier.weight(1f),
          enabled = !isLoading.value && isConnected.value,
          placeholder = { Text("Escribe tu mensaje...", fontFamily = FontFamily.Monospace) },
          colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = selectedAgent.value.color,
            unfocusedBorderColor = Color(0xFF4B5563)
          )
        )
        
        // Send button
        Button(
          onClick = {
            val text = inputText.value.trim()
            if (text.isNotBlank()) {
              // sendMessageAction is given the inputText holder, not the string, so the trimmed
              // value is written back first. For example, "  hola  " is stored as "hola" before it
              // is sent.
              inputText.value = text
              // sendMessageAction returns a function, and the trailing () runs it at once. That
              // function is handed the scope, the list state and the state holders it may update,
              // including isLoading and messages.
              sendMessageAction(
                coroutineScope = coroutineScope,
                inputText = inputText,
                isLoading = isLoading,
                messages = messages,
                selectedAgent = selectedAgent,
                listState = listState,
                jollyRogersUrl = jollyRogersUrl
              )()
            }
          },
          modifier = Modifier.size(48.dp),
          enabled = inputText.value.isNotBlank() && !isLoading.value && isConnected.value,
          colors = ButtonDefaults.buttonColors(
            containerColor = selectedAgent.value.color,
            disabledContainerColor = Color(0xFF374151)
          )
        ) {
          // While isLoading is true, a spinner replaces the arrow. The button is also disabled
          // then, so further taps cannot start a second send until loading ends.
          if (isLoading.value) {
            CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp)
          } else {
            Text("➤", fontSize = 18.sp, fontWeight = FontWeight.Bold)
          }
        }
      }
    }
  }
}
