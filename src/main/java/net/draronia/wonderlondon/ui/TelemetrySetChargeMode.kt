/*
 * Handler that switches the shared test mode to the charge setting.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.runtime.MutableState

private class TelemetrySetChargeMode(
    private val testModeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        testModeState.value = "charge"
    }
}
