/*
 * Immutable status snapshot whose defaults start disconnected, with placeholder status strings and
 * zero blocks.
 */
package net.draronia.wonderlondon.ui.agent

data class LadybitxState(
    val isConnected: Boolean = false,
    val wormStatus: String = "Checking...",
    val wormBlocks: Int = 0,
    val integrityStatus: String = "UNKNOWN",
    val lastAudit: String = "",
    val isProcessing: Boolean = false
)
