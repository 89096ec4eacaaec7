/*
 * Opens a WebSocket to the server's /api/ws endpoint and turns each JSON text frame into an
 * AgentEvent on a shared flow that callers collect. connect derives the URL, builds the request
 * and installs a listener. OkHttp calls that listener to set isConnected and emit lifecycle and
 * parsed events; two message types are handed to parseInitialEvent and parseSystemEvent. send and
 * sendJson write through whichever socket the webSocket field currently holds. disconnect clears
 * that field, and reconnect rebuilds it only while not connected. The listener ignores close and
 * failure callbacks from a socket once a different socket has taken its place.
 */
package net.draronia.wonderlondon.net

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * Native WebSocket client for real-time agent events.
 */
class WebSocketClient(
    private val baseUrl: String,
    private val token: String = ""
) {
    /**
     * A read timeout of 0 disables OkHttp's read timeout, so a socket that waits a long time
     * between server events is not dropped for being idle.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS) // No timeout for WebSocket
        .build()
    
    private var webSocket: WebSocket? = null
    /**
     * There is no replay, so collectors see only events emitted after they subscribe. tryEmit
     * never suspends, and with no subscribers the event is simply dropped. If a slow collector
     * lets the 100 extra slots fill, tryEmit returns false; every caller here ignores that result,
     * so the event is lost without notice.
     */
    private val _events = MutableSharedFlow<AgentEvent>(extraBufferCapacity = 100)
    val events: Flow<AgentEvent> = _events.asSharedFlow()
    
    /**
     * This becomes true only in onOpen, so it stays false between connect returning and the
     * handshake completing.
     */
    var isConnected = false
        private set

    fun connect() {
        val wsUrl = baseUrl
            .replace("http://", "ws://")
            .replace("https://", "wss://") +
            "/api/ws"

        val request = Request.Builder()
            .url(wsUrl)
            .addHeader("X-BUHONET-Session", token)
            .build()

        // newWebSocket returns at once and connects in the background, so callers learn the
        // outcome only from the events flow.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                isConnected = true
                _events.tryEmit(AgentEvent.Connected)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val json = JSONObject(text)
                    // A frame with no type field falls through to the else branch as
                    // Unknown("unknown", text).
                    val eventType = json.optString("type", "unknown")
                    
                    val event = when (eventType) {
                        "initial" -> parseInitialEvent(json)
                        "event" -> parseSystemEvent(json)
                        "agent.started" -> {
                            // Flat messages carry the agent name at the top level and the payload
                            // under "data". When "data" is missing, each field falls back to its
                            // default.
                            AgentEvent.AgentStarted(
                                agent = json.optString("agent", ""),
                                timestamp = json.optString("timestamp", "")
                            )
                        }
                        "agent.thinking" -> {
                            val data = json.optJSONObject("data")
                            AgentEvent.AgentThinking(
                                agent = json.optString("agent", ""),
                                from = data?.optString("from", "") ?: "",
                                to = data?.optString("to", "") ?: ""
                            )
                        }
                        "agent.responding" -> {
                            val data = json.optJSONObject("data")
                            AgentEvent.AgentResponding(
                                agent = json.optString("agent", ""),
                                from = data?.optString("from", "") ?: "",
                                to = data?.optString("to", "") ?: ""
                            )
                        }
                        "agent.idle" -> {
                            val data = json.optJSONObject("data")
                            AgentEvent.AgentIdle(
                                agent = json.optString("agent", ""),
                                from = data?.optString("from", "") ?: "",
                                to = data?.optString("to", "") ?: ""
                            )
                        }
                        "agent.failed" -> {
                            val data = json.optJSONObject("data")
                            AgentEvent.AgentError(
                                agent = json.optString("agent", ""),
                                error = data?.optString("error", "") ?: ""
                            )
                        }
                        "agent.finished" -> {
                            val data = json.optJSONObject("data")
                            // If "data" or either field is missing, latency and tokens are
                            // reported as 0, so a missing value looks the same as a real zero.
                            AgentEvent.AgentFinished(
                                agent = json.optString("agent", ""),
                                latency = data?.optLong("latency", 0) ?: 0,
                                tokens = data?.optInt("tokens", 0) ?: 0
                            )
                        }
                        "gpu.changed" -> {
                            val data = json.optJSONObject("data")
                            AgentEvent.GpuChanged(
                                util = data?.optInt("util", 0) ?: 0,
                                temp = data?.optInt("temp", 0) ?: 0
                            )
                        }
                        "telemetry.changed" -> {
                            val data = json.optJSONObject("data")
                            AgentEvent.TelemetryChanged(data ?: JSONObject())
                        }
                        "power.changed" -> {
                            val data = json.optJSONObject("data")
                            // A frame of just {"type":"power.changed"} still produces
                            // PowerChanged(voltage = 2.8f, battery = 85), because these defaults
                            // fill in for missing fields.
                            AgentEvent.PowerChanged(
                                voltage = (data?.optDouble("voltage", 2.8) ?: 2.8).toFloat(),
                                battery = data?.optInt("battery", 85) ?: 85
                            )
                        }
                        "worm.appended" -> {
                            val data = json.optJSONObject("data")
                            AgentEvent.WormAppended(
                                blockId = data?.optString("blockId", "") ?: "",
                                eventType = data?.optString("eventType", "") ?: ""
                            )
                        }
                        "wireguard.connected" -> {
                            val data = json.optJSONObject("data")
                            AgentEvent.WireguardConnected(
                                ip = data?.optString("ip", "") ?: ""
                            )
                        }
                        "wireguard.disconnected" -> {
                            AgentEvent.WireguardDisconnected
                        }
                        "build.success" -> {
                            val data = json.optJSONObject("data")
                            AgentEvent.BuildSuccess(
                                component = data?.optString("component", "") ?: ""
                            )
                        }
                        "build.failed" -> {
                            val data = json.optJSONObject("data")
                            AgentEvent.BuildFailed(
                                component = data?.optString("component", "") ?: "",
                                error = data?.optString("error", "") ?: ""
                            )
                        }
                        "security.alert" -> {
                            val data = json.optJSONObject("data")
                            // If the "severity" field or "data" is missing, severity falls back to
                            // "info".
                            AgentEvent.SecurityAlert(
                                alert = data?.optString("alert", "") ?: "",
                                severity = data?.optString("severity", "info") ?: "info"
                            )
                        }
                        else -> AgentEvent.Unknown(eventType, text)
                    }
                    
                    // The parsed event is emitted on OkHttp's listener thread.
                    _events.tryEmit(event)
                } catch (e: Exception) {
                    // Text that is not a JSON object makes the JSONObject constructor throw, so a
                    // frame such as "ping" becomes an Error event carrying the exception message
                    // and no other event.
                    _events.tryEmit(AgentEvent.Error("Parse error: ${e.message}"))
                }
            }

            // Binary frames are dropped without any event.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Binary messages not expected
            }

            // A socket that reconnect has already replaced no longer speaks for the client.
            private fun replaced(ws: WebSocket) = this@WebSocketClient.webSocket.let { it != null && it !== ws }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // The close frame is echoed with code 1000 before the replaced check, so even a
                // stale socket finishes its close handshake.
                webSocket.close(1000, null)
                // For a current socket, both onClosing and onClosed emit Disconnected, so
                // collectors can receive it twice for one close.
                if (replaced(webSocket)) return
                isConnected = false
                _events.tryEmit(AgentEvent.Disconnected)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (replaced(webSocket)) return
                isConnected = false
                _events.tryEmit(AgentEvent.Disconnected)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (replaced(webSocket)) return
                isConnected = false
                _events.tryEmit(AgentEvent.Error("Connection failed: ${t.message}"))
                // Error is emitted before Disconnected, so collectors see the cause first.
                _events.tryEmit(AgentEvent.Disconnected)
            }
        })
    }

    /**
     * The payload is ignored; any "initial" frame yields Connected, which is also emitted by
     * onOpen.
     */
    private fun parseInitialEvent(json: JSONObject): AgentEvent {
        // An initial message is reported as Connected
        return AgentEvent.Connected
    }

    private fun parseSystemEvent(json: JSONObject): AgentEvent {
        // This handles the nested form
        // {"type":"event","event":{"type":...,"source":...,"data":{...}}}. If the inner object is
        // missing, the whole frame is returned as Unknown("event", ...).
        val event = json.optJSONObject("event") ?: return AgentEvent.Unknown("event", json.toString())
        val eventType = event.optString("type", "unknown")
        
        return when (eventType) {
            "agent.thinking" -> {
                val data = event.optJSONObject("data")
                AgentEvent.AgentThinking(
                    agent = event.optString("source", ""),
                    from = data?.optString("from", "") ?: "",
                    to = data?.optString("to", "") ?: ""
                )
            }
            "telemetry.changed" -> {
                val data = event.optJSONObject("data")
                AgentEvent.TelemetryChanged(data ?: JSONObject())
            }
            else -> AgentEvent.Unknown(eventType, event.toString())
        }
    }

    fun send(message: String): Boolean {
        // This returns false when no socket is held. OkHttp's send also returns false once the
        // socket is closing or closed, or when its outgoing queue is full.
        return webSocket?.send(message) ?: false
    }

    fun sendJson(json: JSONObject): Boolean {
        return send(json.toString())
    }

    fun disconnect() {
        // Clearing the reference right away means late callbacks from this socket can still flip
        // isConnected or emit until a new socket replaces it, but send now returns false.
        webSocket?.close(1000, "Client disconnect")
        webSocket = null
        // isConnected is cleared directly because a later onClosed from the old socket may be
        // skipped once a new socket replaces it.
        isConnected = false
    }

    fun reconnect() {
        // While a connect is still pending, isConnected is false, so reconnect closes the pending
        // socket and opens another.
        if (!isConnected) {
            disconnect()
            // The new socket is stored in webSocket, which makes replaced() true for the old
            // socket so its late close callbacks are ignored.
            connect()
        }
    }
}
