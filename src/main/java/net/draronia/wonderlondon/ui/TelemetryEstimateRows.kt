/*
 * Shows the state-of-health estimate row and, once a last test exists, a row for that test.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// ── Estimación SoH y último ensayo ──
private class TelemetryEstimateRows(
    private val sohState: MutableState<String?>,
    private val lastTestState: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // A null estimate shows a placeholder text instead of an empty value.
        TelemetryStatusRow("Estimación", sohState.value ?: "calculando…")
        // The last-test row is left out entirely while no result exists.
        if (lastTestState.value != null)
            TelemetryStatusRow("Último ensayo", lastTestState.value!!)
    }
}
