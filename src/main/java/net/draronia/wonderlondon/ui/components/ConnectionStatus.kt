/*
 * Connection state as a closed set: three fixed states, plus Error, which carries its message.
 */
package net.draronia.wonderlondon.ui.components

/**
 * Estado de conexión.
 */
sealed class ConnectionStatus {
    object Disconnected : ConnectionStatus()
    object Connecting   : ConnectionStatus()
    object Connected    : ConnectionStatus()
    data class Error(val message: String) : ConnectionStatus()
}
