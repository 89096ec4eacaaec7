/*
 * Runs a query submission as a no-argument function, recording the query in state and writing an
 * echo response.
 */
package net.draronia.wonderlondon.ui.agent

import androidx.compose.runtime.MutableState

class EccoQueryAction(
    private val query: MutableState<String>,
    private val state: MutableState<EccoState>,
    private val response: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Blank queries and calls made while processing do nothing.
        if (readQuery(query).isNotBlank() && !readState(state).isProcessing) {
            writeState(state, readState(state).copy(lastQuery = readQuery(query), isProcessing = true))
            writeResponse(response, "ECCO Ω procesando: ${readQuery(query)}")
            // The flag is cleared within the same call.
            writeState(state, readState(state).copy(isProcessing = false))
        }
    }
}
