/*
 * Streams chat replies from an agent server as server-sent events and turns them into a cold Flow
 * of SseEvent values. Each stream method posts a JSON prompt with the session header. It reads the
 * response line by line on the IO dispatcher and maps event and data lines to events, adding done
 * or error events. collectText routes those events to caller callbacks, and cancel aborts the
 * calls running on the shared client.
 */
package net.draronia.wonderlondon.net

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class SseStreamReader(
    private val baseUrl: String,
    private val token: String = "",
) {
    /**
     * The 300-second read timeout lets a stream stay silent that long between chunks; cancel only
     * reaches calls made by this client.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .build()

    /**
     * The flow is cold: each collection sends a new request, and the default session name is
     * rebuilt from the clock at every call.
     */
    fun streamChat(
        agentId: String,
        prompt: String,
        session: String = "mobile-${System.currentTimeMillis()}",
    ): Flow<SseEvent> = flow {
        try {
            val json = JSONObject().apply {
                put("session", session)
                put("prompt", prompt)
            }.toString()

            val request = Request.Builder()
                .url("$baseUrl/api/v1/$agentId/chat")
                .post(json.toRequestBody("application/json".toMediaType()))
                .addHeader("X-BUHONET-Session", token)
                .addHeader("Accept", "text/event-stream")
                .build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                emit(SseEvent("error", "HTTP ${response.code}: ${response.message}"))
                return@flow
            }

            // A missing body ends the flow without any event.
            val body = response.body?.byteStream() ?: return@flow
            val reader = BufferedReader(InputStreamReader(body))

            // currentEvent carries over until the next event: line or a blank-line flush;
            // dataBuffer joins consecutive data lines with no separator.
            var currentEvent = "message"
            val dataBuffer = StringBuilder()

            try {
                var line = reader.readLine()
                while (line != null) {
                    when {
                        line.startsWith("event:") -> {
                            currentEvent = line.removePrefix("event:").trim()
                        }
                        line.startsWith("data:") -> {
                            // Trimming drops leading spaces, so data split as {"content": and
                            // "Hi"} is buffered as {"content":"Hi"}.
                            val data = line.removePrefix("data:").trim()
                            dataBuffer.append(data)
                            // A closing brace is taken as the end of a complete JSON payload
                            if (data.endsWith("}")) {
                                try {
                                    val obj = JSONObject(dataBuffer.toString())
                                    // For event: token with data
                                    // {"content":"Hi","agent":"a1","done":true} this emits (token,
                                    // Hi, a1) and then (done, ""); the agent name goes in the id
                                    // field, and a missing content falls back to the last data
                                    // line, not the whole buffer.
                                    val content = obj.optString("content", data)
                                    val agent = obj.optString("agent", agentId)
                                    val done = obj.optBoolean("done", false)
                                    emit(SseEvent(currentEvent, content, agent))
                                    if (done || currentEvent == "done") {
                                        emit(SseEvent("done", ""))
                                    }
                                } catch (e: Exception) {
                                    emit(SseEvent(currentEvent, dataBuffer.toString()))
                                }
                                dataBuffer.clear()
                            }
                        }
                        // A blank line only flushes text that never ended in a closing brace;
                        // after a parsed payload the buffer is already empty, so currentEvent is
                        // not reset.
                        line.isEmpty() -> {
                            if (dataBuffer.isNotEmpty()) {
                                val event = SseEvent(currentEvent, dataBuffer.toString())
                                emit(event)
                                dataBuffer.clear()
                                currentEvent = "message"
                            }
                        }
                        else -> Unit // ignore comments / unknown lines
                    }
                    line = reader.readLine()
                }
            } finally {
                reader.close()
                response.close()
            }
        } catch (e: Exception) {
            // Network failures, including the one raised when cancel aborts the call, become a
            // single error event with the exception message.
            emit(SseEvent("error", "Connection error: ${e.message}"))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Unified endpoint — routes through /api/v1/chat with agent="auto".
     */
    fun streamUnifiedChat(
        prompt: String,
        session: String = "mobile-${System.currentTimeMillis()}",
    ): Flow<SseEvent> = flow {
        try {
            val json = JSONObject().apply {
                put("session", session)
                put("agent", "auto")
                put("prompt", prompt)
            }.toString()

            val request = Request.Builder()
                .url("$baseUrl/api/v1/chat")
                .post(json.toRequestBody("application/json".toMediaType()))
                .addHeader("X-BUHONET-Session", token)
                .addHeader("Accept", "text/event-stream")
                .build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                emit(SseEvent("error", "HTTP ${response.code}: ${response.message}"))
                return@flow
            }
            val body = response.body?.byteStream() ?: return@flow
            val reader = BufferedReader(InputStreamReader(body))
            try {
                var line = reader.readLine()
                while (line != null) {
                    when {
                        line.startsWith("event:") -> {
                            val evt = line.removePrefix("event:").trim()
                            // Every event: line is emitted at once with empty data; collectText
                            // drops empty token or message events but acts on done or error ones.
                            emit(SseEvent(evt, ""))
                        }
                        line.startsWith("data:") -> {
                            val data = line.removePrefix("data:").trim()
                            try {
                                // Each data line is parsed on its own with no buffering, and the
                                // type comes from the JSON event field, not the preceding event:
                                // line; {"event":"token","content":"Hi"} emits (token, Hi).
                                val obj = JSONObject(data)
                                emit(SseEvent(obj.optString("event", "message"), obj.optString("content", data)))
                                if (obj.optBoolean("done", false)) emit(SseEvent("done", ""))
                            } catch (e: Exception) {
                                emit(SseEvent("message", data))
                            }
                        }
                        else -> Unit
                    }
                    line = reader.readLine()
                }
            } finally {
                reader.close()
                response.close()
            }
        } catch (e: Exception) {
            emit(SseEvent("error", "Connection error: ${e.message}"))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Cancels queued and running calls, including blocking synchronous ones, so an active stream's
     * read throws and its flow ends with an error event.
     */
    fun cancel() {
        client.dispatcher.cancelAll()
    }
}

/** Recopila los SseEvents de texto y los despacha a los callbacks. */
suspend fun Flow<SseEvent>.collectText(
    onToken: (String) -> Unit,
    onDone: () -> Unit,
    onError: (String) -> Unit,
) {
    // Other event types are ignored; onDone and onError run once per matching event and do not
    // stop collection, which ends only when the flow completes.
    collect { ev ->
        when (ev.event) {
            "token", "message" -> if (ev.data.isNotEmpty()) onToken(ev.data)
            "done"             -> onDone()
            "error"            -> onError(ev.data)
        }
    }
}
