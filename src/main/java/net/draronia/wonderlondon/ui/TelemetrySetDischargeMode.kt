/*
 * Handler that switches the shared test mode to the discharge setting.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.runtime.MutableState

private class TelemetrySetDischargeMode(
    private val testModeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        testModeState.value = "discharge"
    }
}
