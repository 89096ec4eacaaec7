/*
 * Immutable status snapshot whose defaults start disconnected and OFFLINE, yet preset battery
 * readings of 2.8 and 85.
 */
package net.draronia.wonderlondon.ui.agent

data class EscanorState(
    val isConnected: Boolean = false,
    val wireguardStatus: String = "OFFLINE",
    val batteryVoltage: Float = 2.8f,
    val batteryPercent: Int = 85,
    val temperature: Int = 0,
    val gpuUtil: Int = 0,
    val lastEvent: String = "",
    val isProcessing: Boolean = false
)
