/*
 * Renders a node's id as a small monospace label for a button row. The label is drawn in the given
 * primary colour when the shared push-target state holds this node's id, and in white otherwise.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/**
 * Etiqueta del botón de nodo: el nodo elegido como destino del push va coloreado.
 */
internal class NodeButtonLabel(
    private val node: IluNodeUi,
    private val primary: Color,
    private val pushTarget: MutableState<String>,
) {
    /**
     * As an extension on RowScope, this can only be called from Row-style content, such as a
     * button's content block.
     */
    @Composable
    fun RowScope.invoke() {
        // For example, if the push target holds "n1", the label for node "n1" is drawn in primary
        // and every other label in white.
        Text(
            node.nodeId,
            color = if (pushTarget.readPushTarget() == node.nodeId) primary else Color.White,
            fontSize = 10.sp, fontFamily = FontFamily.Monospace,
        )
    }

}
