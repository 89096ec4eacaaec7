package net.draronia.wonderlondon.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Mini-curva auto-escalada (mín..máx de los puntos) de un historial. */
@Composable
internal fun Sparkline(points: List<Float>, color: Color) {
    Canvas(modifier = Modifier.fillMaxWidth().height(40.dp)) {
        // With fewer than two points nothing is drawn, so points.size - 1 below is never zero.
        if (points.size < 2) return@Canvas
        // A flat series (max equals min) gets span 1, so the division below never divides by zero
        // and every point lies on the bottom line.
        val min = points.min(); val span = (points.max() - min).takeIf { it > 0f } ?: 1f
        val path = Path()
        points.forEachIndexed { i, p ->
            val x = size.width * i / (points.size - 1)
            // Maps min to height - 2 and max to 2. For example, height 40, span 10 and p - min 5
            // give 40 - 18 - 2 = 20.
            val y = size.height - (p - min) / span * (size.height - 4f) - 2f
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color, style = Stroke(width = 3f, cap = StrokeCap.Round))
    }
}
