/*
 * Handles a send by recording a non-blank query as lastEvent, marking work started, writing a
 * reply line, then clearing the busy flag.
 */
package net.draronia.wonderlondon.ui.agent

import androidx.compose.runtime.MutableState

@Suppress("unused")
private class EscanorSendAction (
    private val queryState : MutableState<String>,
    private val state : MutableState<EscanorState>,
    private val responseState : MutableState<String>
) : () -> Unit {
    override fun invoke () {
        // Blank queries, or calls made while isProcessing is true, change nothing.
        if (queryState.value.isNotBlank() && !state.value.isProcessing) {
            state.value = state.value.copy (
                lastEvent = queryState.value,
                isProcessing = true
            )
            responseState.value = "Escanor Ω procesando hardware: ${queryState.value}"
            // This runs in the same call as the write that set it true, so isProcessing is false
            // again once invoke returns.
            state.value = state.value.copy (
                isProcessing = false
            )
        }
    }
}
