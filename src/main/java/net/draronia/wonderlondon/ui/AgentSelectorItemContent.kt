/*
 * Builds a composable lambda that lays out one agent entry: the agent's icon on the left, then a
 * column with the name above the description, all centred vertically in a row.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun agentSelectorItemContent(agent: AgentInfo): @Composable () -> Unit =
    {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is drawn as text at 18 sp, so whatever characters agent.icon holds are
            // shown as they are.
            Text(agent.icon, fontSize = 18.sp)
            // A fixed 8 dp gap separates the icon from the text column.
            Spacer(modifier = Modifier.width(8.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    agent.name,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                // The description sits under the bold monospace name in smaller grey text, so the
                // name reads as the heading.
                Text(
                    agent.description,
                    color = Color.Gray,
                    fontSize = 11.sp
                )
            }
        }
    }
