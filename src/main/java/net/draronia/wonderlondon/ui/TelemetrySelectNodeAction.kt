/*
 * Click handler that marks its node as selected by storing the node's id in shared state.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.runtime.MutableState

private class TelemetrySelectNodeAction(
    private val n: IluNodeUi,
    private val selectedIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedIdState.value = n.nodeId
    }
}
