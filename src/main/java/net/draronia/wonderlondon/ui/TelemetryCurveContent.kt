/*
 * Renders a live voltage/current chart from two state-backed histories, and recomposes when either
 * one changes.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

// ── Curva V/A en vivo a partir del histórico ──────────────────────
private class TelemetryCurveContent(
    private val vHist: SnapshotStateList<Float>,
    private val aHist: SnapshotStateList<Float>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Reading both lists here subscribes this content to changes, and toList hands the chart
        // fixed copies.
        LiveCurveChart(vHist.toList(), aHist.toList(), 14.0f, 1.5f)
    }
}
