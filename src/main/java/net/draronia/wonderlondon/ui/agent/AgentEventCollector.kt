/*
 * Translates a stream of nullable AgentEvent values into two Compose states: connection events
 * flip wsConnected on the shared EccoState, while start and finish events for the agent named
 * "ecco" overwrite the response text.
 */
package net.draronia.wonderlondon.ui.agent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import net.draronia.wonderlondon.net.AgentEvent

/**
 * Maps agent socket events onto screen state.
 */
private class AgentEventCollector(
    private val state: MutableState<EccoState>,
    private val response: MutableState<String>,
) : FlowCollector<AgentEvent?> {

    override suspend fun emit(value: AgentEvent?) {
        // Null and every other event type fall to the empty branch and leave both states
        // untouched.
        when (value) {
            is AgentEvent.Connected -> setEccoState(state, eccoStateOf(state).copy(wsConnected = true))
            is AgentEvent.Disconnected -> setEccoState(state, eccoStateOf(state).copy(wsConnected = false))
            is AgentEvent.AgentStarted -> {
                // Events from other agents are ignored, so only this agent's start and finish
                // reach the response text.
                if (value.agent == "ecco") {
                    setResponse(response, "[ECCO Ω] Procesando consulta...")
                }
            }
            is AgentEvent.AgentFinished -> {
                if (value.agent == "ecco") {
                    // Latency is inserted as-is before "ms", so 250 gives "...completada en
                    // 250ms".
                    setResponse(response, "[ECCO Ω] Consulta completada en ${value.latency}ms")
                }
            }
            else -> {}
        }
    }
}
