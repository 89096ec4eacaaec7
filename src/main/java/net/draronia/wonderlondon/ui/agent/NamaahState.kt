/*
 * Immutable snapshot of agent counts, task counters and load readings, every number zero and
 * disconnected by default.
 */
package net.draronia.wonderlondon.ui.agent

data class NamaahState(
    val isConnected: Boolean = false,
    val activeAgents: Int = 0,
    val nodesRunning: Int = 0,
    val tasksCompleted: Int = 0,
    val agentTasks: Int = 0,
    val cpuLoad: Int = 0,
    val gpuTemp: Int = 0,
    val lastDesign: String = "",
    val isProcessing: Boolean = false
)
