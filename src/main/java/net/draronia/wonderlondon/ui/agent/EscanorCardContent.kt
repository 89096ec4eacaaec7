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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The receiver is ColumnScope, so this can only be called inside a Column. The card content sits
 * in its own nested Column.
 */
@Composable
fun ColumnScope.EscanorCardContent(accent: Color) {
    Column(
        modifier = Modifier.padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The circle is 120dp with the accent at 20% alpha behind a 64sp glyph. Changing the size
        // or font size can clip the glyph.
        Box(
            modifier = Modifier.size(120.dp).clip(CircleShape).background(accent.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            Text("⚡", fontSize = 64.sp)
        }
        // Together, the 16dp and 12dp spacers separate the icon, the titles and the badges.
        Spacer(Modifier.height(16.dp))
        Text("Escanor Ω", color = accent, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Text("Guardián de Hardware", color = Color.Gray, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(12.dp))
        // The SpaceEvenly arrangement needs fillMaxWidth. Without it, the Row only wraps its
        // badges and the spacing between them is lost.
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
