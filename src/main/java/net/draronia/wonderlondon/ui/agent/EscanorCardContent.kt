/*
 * Builds the Escanor agent card in two forms with Jetpack Compose. EscanorCardContent draws a
 * fixed profile: a round tinted icon, a name, a subtitle and a row of three capability badges.
 * escanorCardContent instead returns a ColumnScope lambda that a card can host. Its four chips
 * write preset prompt strings into the caller's queryState, so whatever observes that state
 * receives the chosen query. Both forms tint their headline text with the caller's accent colour.
 */
package net.draronia.wonderlondon.ui.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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

/**
 * Takes only the accent colour; every label, emoji and badge here is fixed text.
 */
@Composable
fun ColumnScope.EscanorCardContent(accent: Color) {
    Column(
        modifier = Modifier.padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Box(
            modifier = Modifier.size(120.dp).clip(CircleShape).background(accent.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            Text("⚡", fontSize = 64.sp)
        }
        Spacer(Modifier.height(16.dp))
        Text("Escanor Ω", color = accent, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Text("Guardián de Hardware", color = Color.Gray, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(12.dp))
        // SpaceEvenly gives equal gaps before, between and after the three badges.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            CapabilityBadge("GPIO", "🔌")
            CapabilityBadge("Sensors", "📡")
            CapabilityBadge("Power", "🔋")
        }
    }
}

// Card body with the hardware action chips; each chip fills in the query.
internal fun escanorCardContent(
    accent: Color,
    queryState: MutableState<String>,
): @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The heading sits at the start edge, unlike the centred profile layout above.
            Text(
                text = "⚡ Hardware Actions",
                color = accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )

            Spacer(Modifier.height(12.dp))

            // Row 1
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) on both chips splits the row equally after the 8 dp gap, so in a 300
                // dp row each chip is (300 − 8) / 2 = 146 dp wide.
                QuickActionChip(
                    text = "Read GPIO",
                    modifier = Modifier.weight(1f),
                    onClick = { queryState.value = "Read GPIO pins" },
                )

                // Each click replaces the whole query rather than appending to it, so tapping
                // Flash ESP32 after Read GPIO leaves only "Flash ESP32 firmware".
                QuickActionChip(
                    text = "Flash ESP32",
                    modifier = Modifier.weight(1f),
                    onClick = { queryState.value = "Flash ESP32 firmware" },
                )
            }

            // The 8 dp gap between rows matches the horizontal spacing, which gives an even
            // two-by-two grid.
            Spacer(Modifier.height(8.dp))

            // Row 2
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The same weights as the first row keep the two chip columns aligned.
                QuickActionChip(
                    text = "Sensor Data",
                    modifier = Modifier.weight(1f),
                    onClick = { queryState.value = "Get sensor readings" },
                )

                QuickActionChip(
                    text = "Power Monitor",
                    modifier = Modifier.weight(1f),
                    onClick = { queryState.value = "Check power status" },
                )
            }
        }
    }
