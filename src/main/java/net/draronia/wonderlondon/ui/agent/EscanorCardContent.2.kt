package net.draronia.wonderlondon.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
            Text(
                text = "⚡ Hardware Actions",
                color = accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )

            // The 12dp gap under the title is wider than the 8dp gap between chip rows, which sets
            // the title apart from the grid.
            Spacer(Modifier.height(12.dp))

            // Row 1
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Assigning to queryState replaces whatever query is already typed rather than
                // appending, so a tap discards the user's text. The sent query differs from the
                // chip label, so editing one does not change the other.
                HardwareActionChip(
                    label = "Read GPIO",
                    modifier = Modifier.weight(1f),
                    onClick = { queryState.value = "Read GPIO pins" },
                )

                // Equal weight 1f on both chips splits the row evenly: the width minus the 8dp gap
                // is halved, so on a 300dp row each chip is 146dp wide.
                HardwareActionChip(
                    label = "Flash ESP32",
                    modifier = Modifier.weight(1f),
                    onClick = { queryState.value = "Flash ESP32 firmware" },
                )
            }

            Spacer(Modifier.height(8.dp))

            // Row 2
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This row repeats the first row's spacing and weights so the four chips line up
                // as a 2x2 grid.
                HardwareActionChip(
                    label = "Sensor Data",
                    modifier = Modifier.weight(1f),
                    onClick = { queryState.value = "Get sensor readings" },
                )

                HardwareActionChip(
                    label = "Power Monitor",
                    modifier = Modifier.weight(1f),
                    onClick = { queryState.value = "Check power status" },
                )
            }
        }
    }
