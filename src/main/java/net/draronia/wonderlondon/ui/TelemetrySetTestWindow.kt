/*
 * Stores a float input as the test window, truncating fractions, so 12.9 becomes 12.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.runtime.MutableState

private class TelemetrySetTestWindow(
    private val testWindowState: MutableState<Int>,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        testWindowState.value = value.toInt()
    }
}
