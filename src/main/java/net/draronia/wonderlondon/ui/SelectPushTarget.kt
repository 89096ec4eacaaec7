package net.draronia.wonderlondon.ui

import androidx.compose.runtime.MutableState

/**
 * Lambda por nodo para OtaConfigScreen: marca el nodo como destino del push.
 */
internal class SelectPushTarget(
    private val node: IluNodeUi,
    private val pushTarget: MutableState<String>,
) : () -> Unit {
    /**
     * Writing the node id makes this node the single push target, replacing any earlier choice.
     */
    override fun invoke() {
        pushTarget.writePushTarget(node.nodeId)
    }
}
