package net.draronia.wonderlondon.ui.agent

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun NamaahScreen(jollyRogersUrl: String = "http://192.168.1.92:3000", onBack: () -> Unit = {}) {
    // Each field defaults to zero, false or empty, so the screen shows a disconnected, empty state
    // until the first fetch succeeds.
    var state by remember { mutableStateOf(NamaahState()) }
    var chatInput by remember { mutableStateOf("") }
    var chatResponse by remember { mutableStateOf("") }
    val scrollState = rememberScrollState()
    val Void = Color(0xFF1B1F2E)
    val Bioluminescent = Color(0xFF06B6D4)

    // Poll the server every five seconds; any failure marks the screen as disconnected
    LaunchedEffect(Unit) {
        while (true) {
            // fetchNamaah runs on the IO dispatcher and hands each new state to the callback; a
            // thrown exception keeps the last counts but sets isConnected to false.
            try { withContext(Dispatchers.IO) { fetchNamaah(jollyRogersUrl) { state = it } } } catch (e: Exception) { state = state.copy(isConnected = false) }
            // The delay follows each attempt, so a slow fetch stretches the interval beyond five
            // seconds rather than overlapping requests.
            delay(5_000)
        }
    }

    // The Bioluminescent color becomes the dark scheme's primary, matching the chip text color
    // below.
    MaterialTheme(colorScheme = darkColorScheme(primary = Bioluminescent)) {
        Surface(modifier = Modifier.fillMaxSize(), color = Void) {
            // The chat text and response are hoisted here and passed with their setters, so they
            // survive recomposition of the content.
            NamaahContent(scrollState, Bioluminescent, onBack,
                state, chatInput, { chatInput = it }, chatResponse, { chatResponse = it })
        }
    }
}

@Composable fun DesignActionChip(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(onClick, modifier = modifier,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF374151))) { Text(text, color = Color(0xFF06B6D4), fontSize = 11.sp, fontFamily = FontFamily.Monospace) }
}
