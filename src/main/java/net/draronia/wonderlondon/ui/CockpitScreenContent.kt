/*
 * Draws the main cockpit screen from a CockpitState snapshot and a set of callbacks, and keeps no
 * state of its own apart from one remembered click handler. CockpitScreen fixes a six-colour
 * palette, wraps a dark Material theme and a full-size surface around the content, then builds a
 * CockpitScreenContent and calls it at once as a composable lambda. The content stacks a title, a
 * status card, a connection card and a column of action buttons down the screen. Each button
 * forwards straight to one callback, except the sign button, which builds a JSON payload stamped
 * with the current time on every click and passes it to onSign.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.draronia.wonderlondon.CockpitState

/**
 * Holds every colour and callback so that invoke takes no arguments and the object can stand in
 * for a plain composable lambda. It only reads state, so the screen changes only when a new
 * CockpitState reaches it through the constructor.
 */
class CockpitScreenContent(
    private val state: CockpitState,
    private val success: Color,
    private val error: Color,
    private val accent: Color,
    private val onCheckConnection: () -> Unit,
    private val onStartService: () -> Unit,
    private val onSign: (String) -> Unit,
    private val primary: Color,
    private val onOpenTelemetry: () -> Unit,
    private val cyan: Color,
    private val onOpenOta: () -> Unit,
    private val warning: Color,
    private val onOpenSettings: () -> Unit,
    private val onOpenLogs: () -> Unit,
    private val onOpenChat: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            // SpaceBetween puts the title at the top and the button column at the bottom, and
            // spreads the two cards across the space left between them.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Título
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "🦉 WONDERLONDON Ω",
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        color = accent,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        text = "Terminal ILU RIC08 Ω v3.0",
                        fontSize = 14.sp,
                        color = Color.Gray,
                        fontFamily = FontFamily.Monospace
                    )
                }
                
                // Panel de estado
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFF2A2F45)
                    )
                ) {
                    // The body is a separate composable so the card only supplies width and
                    // background.
                    statusContent(state)
                }

                // Estado de conexión
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (state.isConnected) success.copy(alpha = 0.1f) else error.copy(alpha = 0.1f)
                    )
                ) {
                    connectionContent(state, success, error, onCheckConnection)
                }
                
                // Botones de acción
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The label is drawn in primary, the dark surface colour, so it contrasts with
                    // the accent fill.
                    Button(
                        onClick = onStartService,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = accent
                        )
                    ) { buttonContent(primary) }

                    // Monitoreo
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Both buttons carry weight(1f), so they split the row equally after the
                        // 10 dp gap. For example, on a 300 dp row each button gets 145 dp.
                        OptionButton(Modifier.weight(1f), "📊", "TELEMETRÍA ILU", onOpenTelemetry, cyan)
                        OptionButton(Modifier.weight(1f), "⬆", "OTA · WIFI", onOpenOta, warning)
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // These two buttons use fixed colours that are not part of the palette
                        // passed in.
                        OptionButton(Modifier.weight(1f), "⚙️", "CONFIG", onOpenSettings, Color(0xFF6B7280))
                        OptionButton(Modifier.weight(1f), "📋", "LOGS", onOpenLogs, Color(0xFF8B5CF6))
                    }

                    // Full width because it sits alone on its row, outside the paired Rows.
                    OptionButton(Modifier.fillMaxWidth(), "💬", "CHAT", onOpenChat, success)

                    Spacer(modifier = Modifier.height(4.dp))

                    // The handler is rebuilt only when onSign changes. This does not freeze the
                    // timestamp, because signAction reads the clock inside the returned lambda on
                    // each click, not when the lambda is created.
                    val signCallback = remember(onSign) {
                        signAction(onSign)
                    }
                    Button(
                        onClick = signCallback,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF8B0000)
                        )
                    ) { signButtonContent() }
                }
            }
    }
}

/**
 * Pantalla principal: aplica la paleta común de las pantallas y delega el cuerpo en
 * [CockpitScreenContent].
 */
@Composable
fun CockpitScreen(
    state: CockpitState,
    onStart: () -> Unit,
    onConfirm: (String) -> Unit,
    onReconnect: () -> Unit,
    onTelemetry: () -> Unit,
    onOta: () -> Unit,
    onSettings: () -> Unit,
    onLogs: () -> Unit,
    onChat: () -> Unit,
) {
    // primary serves both as the surface background and as the start button's label colour. accent
    // becomes the theme's primary colour.
    val primary = Color(0xFF1B1F2E)
    val accent = Color(0xFFD4AF37)
    val success = Color(0xFF10B981)
    val error = Color(0xFFEF4444)
    val cyan = Color(0xFF06B6D4)
    val warning = Color(0xFFF59E0B)

    // Only primary is overridden, so any component that takes its colour from the theme's primary
    // gets the accent. The rest of the scheme keeps the dark defaults, and most buttons here set
    // their own container colour anyway.
    MaterialTheme(colorScheme = darkColorScheme(primary = accent)) {
        Surface(modifier = Modifier.fillMaxSize(), color = primary) {
            // The trailing () calls the object inside this composition. A fresh instance is built
            // on every recomposition of CockpitScreen, carrying the current state and callbacks.
            CockpitScreenContent(
                state = state,
                success = success,
                error = error,
                accent = accent,
                onCheckConnection = onReconnect,
                onStartService = onStart,
                onSign = onConfirm,
                primary = primary,
                onOpenTelemetry = onTelemetry,
                cyan = cyan,
                onOpenOta = onOta,
                warning = warning,
                onOpenSettings = onSettings,
                onOpenLogs = onLogs,
                onOpenChat = onChat,
            )()
        }
    }
}

/** Panel de estado: última firma, estado de cockpit y gateway, y la URL del host. */
@Composable
private fun statusContent(state: CockpitState) {
    // The 4 dp spacing keeps the four monospace lines tight inside the card's 16 dp padding.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // lastSign is interpolated unchanged, with no formatting or fallback text.
        Text(
            text = "Última firma: ${state.lastSign}",
            color = Color.White,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace
        )
        // The boolean maps to exactly two fixed labels. The gateway line below follows the same
        // rule.
        Text(
            text = "Cockpit: ${if (state.cockpitStatus) "✓ activo" else "✗ caído"}",
            color = Color.Gray,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
        Text(
            text = "Gateway: ${if (state.gatewayStatus) "✓ activo" else "✗ caído"}",
            color = Color.Gray,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
        // The URL is shown raw, with no caption, as the last line of the panel.
        Text(
            text = state.jollyRogersUrl,
            color = Color.Gray,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

/** Estado de conexión: en línea / sin conexión, indicador mientras comprueba y botón de reconexión. */
@Composable
private fun connectionContent(
    state: CockpitState,
    success: Color,
    error: Color,
    onCheckConnection: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // While a check runs, the spinner and the text take the label's place. With three
        // children, SpaceBetween places the spinner at the left, the text in the middle and the
        // button at the right.
        if (state.isCheckingConnection) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.Gray, strokeWidth = 2.dp)
            Text(text = "Comprobando…", color = Color.Gray, fontFamily = FontFamily.Monospace)
        } else {
            // Text and colour both depend on isConnected, so they always agree with the card tint
            // set by the caller.
            Text(
                text = if (state.isConnected) "● EN LÍNEA" else "● SIN CONEXIÓN",
                color = if (state.isConnected) success else error,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
        }
        // The button stays enabled even while a check is running, so every tap reaches
        // onCheckConnection.
        Button(
            onClick = onCheckConnection,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF374151))
        ) {
            Text(text = "🔄 RECONECTAR", color = Color.White, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
    }
}

/** Etiqueta del botón que arranca el servicio de flasheo. */
@Composable
private fun buttonContent(primary: Color) {
    // The colour comes from the caller, so the label's contrast depends on the start button's
    // container colour.
    Text(
        text = "⚡ INICIAR SERVICIO DE FLASHEO",
        color = primary,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace
    )
}

/** Botón de navegación con icono y etiqueta sobre el color dado. */
@Composable
private fun OptionButton(
    modifier: Modifier,
    icon: String,
    label: String,
    onClick: () -> Unit,
    color: Color
) {
    // The caller's modifier comes first and the fixed 56 dp height is added after it, so callers
    // control width or weight but not height.
    Button(
        onClick = onClick,
        modifier = modifier.height(56.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color.copy(alpha = 0.2f))
    ) {
        Text(text = icon, fontSize = 18.sp)
        // Inside the button's row content, this square spacer acts as a 6 dp horizontal gap
        // between the icon and the label.
        Spacer(modifier = Modifier.size(6.dp))
        Text(
            text = label,
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
}

/** Construye el payload del comando a firmar (operación y momento) y se lo entrega a onSign. */
private fun signAction(onSign: (String) -> Unit): () -> Unit = {
    val payload = "{\"command\":\"CONFIRM_OPERATION\",\"operator\":\"WONDERLONDON\",\"ts\":${System.currentTimeMillis()}}"
    onSign(payload)
}

/** Etiqueta del botón de firma biométrica. */
@Composable
private fun signButtonContent() {
    // The white label is set for the fixed container colour chosen at the call site.
    Text(
        text = "🔏 FIRMAR Y SELLAR",
        color = Color.White,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace
    )
}
