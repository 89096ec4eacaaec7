/*
 * Lays out a padded quick-actions panel: a title, then two rows of two equal-width chips. Each
 * chip gets an action object built around the caller's query state, so all four chips share that
 * one MutableState.
 */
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 🔧 QuickActionsContent — Панель быстрых действий
 */
@Composable
internal fun ColumnScope.QuickActionsContent(
    accent: Color,
    query: MutableState<String>
) {
    // The 16dp padding surrounds the whole panel, so the title and both rows are inset alike.
    Column(
        modifier = Modifier.padding(16.dp)
    ) {
        Text(
            text = "⚡ Quick Actions",
            color = accent,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )

        // 12dp separates the title from the first row of chips, while the gap between the two rows
        // is smaller at 8dp.
        Spacer(modifier = Modifier.height(12.dp))

        // spacedBy(8.dp) together with weight(1f) on both chips splits the row evenly: on a row
        // 300dp wide, each chip gets (300 - 8) / 2 = 146dp.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // remember with no keys builds the action once and hands back that same instance on
            // every recomposition, so the chip's onClick stays stable.
            QuickActionChip(
                text = "Analyze Code",
                modifier = Modifier.weight(1f),
                onClick = remember { AnalyzeCodeAction(query = query) }
            )
            QuickActionChip(
                text = "Architecture",
                modifier = Modifier.weight(1f),
                onClick = remember { ArchitectureAction(query = query) }
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // This row uses the same arrangement and weights as the first, so the chips of both rows
        // line up in columns of equal width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            QuickActionChip(
                text = "System Status",
                modifier = Modifier.weight(1f),
                onClick = remember { SystemStatusAction(query = query) }
            )
            QuickActionChip(
                text = "Dependencies",
                modifier = Modifier.weight(1f),
                onClick = remember { DependenciesAction(query = query) }
            )
        }
    }
}
