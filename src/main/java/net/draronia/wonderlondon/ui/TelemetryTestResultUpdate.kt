/*
 * Publishes a finished test's result, then clears the busy flag in shared state.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.runtime.MutableState

private class TelemetryTestResultUpdate(
    private val r: String,
    private val testResultState: MutableState<String?>,
    private val testBusyState: MutableState<Boolean>,
) {
    operator fun invoke() {
        testResultState.value = r
        testBusyState.value = false
    }
}
