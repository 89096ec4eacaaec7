package net.draronia.wonderlondon.ui.agent

import androidx.compose.runtime.MutableState

@Suppress("unused")
private class EscanorSendAction (
    private val queryState : MutableState<String>,
    private val stateState : MutableState<EscanorState>,
    private val responseState : MutableState<String>
) : () -> Unit {
    override fun invoke () {
        // Runs only for a non-blank query while no request is in flight, so repeated taps during
        // processing are ignored.
        if (queryState.value.isNotBlank() && !stateState.value.isProcessing) {
            stateState.value = stateState.value.copy (
                lastEvent = queryState.value,
                isProcessing = true
            )
            responseState.value = "Escanor Ω procesando hardware: ${queryState.value}"
            // The flag is cleared in the same call right after the response is set, so
            // isProcessing is true only within this method.
            stateState.value = stateState.value.copy (
                isProcessing = false
            )
        }
    }
}
