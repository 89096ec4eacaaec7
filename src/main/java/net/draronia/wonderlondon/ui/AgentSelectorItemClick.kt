package net.draronia.wonderlondon.ui

import androidx.compose.runtime.MutableState

/**
 * Click handler for an agent entry in the agent selector dropdown:
 * reports the chosen agent and collapses the menu.
 */
internal class AgentSelectorItemClick(
    private val onAgentSelected: (AgentInfo) -> Unit,
    private val agent: AgentInfo,
    private val expandedState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Implemented as a function object so each dropdown item gets a handler bound to its own agent
     * and menu state.
     */
    override fun invoke() {
        onAgentSelected(agent)
        // Runs after the callback, so the menu closes even when the chosen agent is the current
        // one.
        expandedState.value = false
    }
}
