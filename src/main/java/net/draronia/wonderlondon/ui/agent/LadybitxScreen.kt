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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * LADYBITX SCREEN
 *
 * Shows the agent status reported by the Jolly Rogers host, polled every
 * 5 seconds, together with a query interface.
 */
@Composable
fun LadybitxScreen(
    jollyRogersUrl: String = "http://192.168.1.92:3000",
    onBack: () -> Unit = {},
) {
    // The state is kept across recompositions but lost when the screen leaves composition.
    val state        = remember { mutableStateOf(LadybitxState()) }
    val queryText    = remember { mutableStateOf("") }
    val responseText = remember { mutableStateOf("") }
    val scroll       = rememberScrollState()
    val primary      = Color(0xFF1B1F2E)
    val accent       = Color(0xFF8B5CF6)

    // Poll agent status — 5 second interval
    LaunchedEffect(Unit) {
        // Runs until LaunchedEffect(Unit) leaves composition, which cancels the coroutine at delay
        // or withContext; the key never changes, so the loop starts only once.
        while (true) {
            try {
                // The fetch is done on the IO dispatcher so network work stays off the main
                // thread; it writes its result straight into state.
                withContext(Dispatchers.IO) {
                    fetchLadybitx(jollyRogersUrl, state)
                }
            } catch (e: Exception) {
                // Any exception from the fetch marks the agent offline but keeps earlier fields
                // from the copy; the loop continues and the next successful poll can restore the
                // status.
                state.value = state.value.copy(wormStatus = "OFFLINE", isConnected = false)
            }
            // Waits 5000 ms after each attempt ends, success or failure, so polls are 5 s plus the
            // fetch time apart and never overlap.
            delay(5000)
        }
    }

    MaterialTheme(colorScheme = darkColorScheme(primary = accent)) {
        Surface(modifier = Modifier.fillMaxSize(), color = primary) {
            LadybitxContent(
                scroll        = scroll,
                accent        = accent,
                onBack        = onBack,
                state         = state,
                queryText     = queryText,
                responseText  = responseText,
            )
        }
    }
}

@Composable
fun SecurityActionChip(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF374151)),
    ) {
        Text(text, color = Color(0xFF8B5CF6), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    }
}
