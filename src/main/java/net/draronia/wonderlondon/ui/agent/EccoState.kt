/*
 * Immutable status snapshot whose defaults start disconnected and idle, with 0 of 6.0 VRAM used;
 * changes go through the data class's copy().
 */
package net.draronia.wonderlondon.ui.agent

data class EccoState(
    val isConnected: Boolean = false,
    val systemStatus: String = "Checking...",
    val gpuUtil: Int = 0,
    val vramUsed: Float = 0f,
    val vramTotal: Float = 6.0f,
    val cpuLoad: Int = 0,
    val lastQuery: String = "",
    val isProcessing: Boolean = false,
    val wsConnected: Boolean = false,
    val model: String = "ecco",
    val lastResponse: String = ""
)
