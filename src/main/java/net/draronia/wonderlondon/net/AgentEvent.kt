/*
 * Defines a closed set of event types: agent lifecycle steps, build results, security alerts,
 * block appends, GPU and power readings, WireGuard and connection state, errors, and a telemetry
 * event that wraps a JSON object. Because the class is sealed, a `when` over an AgentEvent can
 * cover every subtype without an else branch.
 */
package net.draronia.wonderlondon.net

import org.json.JSONObject

sealed class AgentEvent {
    data class AgentStarted(val agent: String, val timestamp: String) : AgentEvent()
    /**
     * Every field defaults to an empty string, so `AgentIdle()` can be built with no arguments.
     */
    data class AgentIdle(
        val agent: String = "",
        val from: String = "",
        val to: String = ""
    ) : AgentEvent()
    data class AgentThinking(val agent: String, val from: String, val to: String) : AgentEvent()
    data class AgentResponding(val agent: String, val from: String, val to: String) : AgentEvent()
    data class AgentError(val agent: String, val error: String) : AgentEvent()
    data class AgentFinished(val agent: String, val latency: Long, val tokens: Int) : AgentEvent()
    data class BuildSuccess(val component: String) : AgentEvent()
    data class BuildFailed(val component: String, val error: String) : AgentEvent()
    data class SecurityAlert(val alert: String, val severity: String) : AgentEvent()
    data class WormAppended(val blockId: String, val eventType: String) : AgentEvent()
    data class GpuChanged(val util: Int, val temp: Int) : AgentEvent()
    data class PowerChanged(val voltage: Float, val battery: Int) : AgentEvent()
    data class WireguardConnected(val ip: String) : AgentEvent()
    /**
     * Stateless events are singletons, so `==` and `is` checks behave the same for them.
     */
    object WireguardDisconnected : AgentEvent()
    object Connected : AgentEvent()
    object Disconnected : AgentEvent()
    data class Error(val message: String) : AgentEvent()
    /**
     * Holds both fields as plain strings, with no parsing.
     */
    data class Unknown(val type: String, val data: String) : AgentEvent()
    
    // Evento genérico de telemetría
    data class TelemetryChanged(val data: JSONObject) : AgentEvent()
}
