package net.draronia.wonderlondon.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import net.draronia.wonderlondon.log.AppLogger
import net.draronia.wonderlondon.net.SseEvent

/**
 * Fills the streaming agent message (the last one in the list) as SseEvents arrive: tokens are
 * appended to [responseBuilder], "done" ends loading with the full reply and "error" ends loading
 * with the error text in the agent's bubble.
 */
internal class ChatStreamCollector(
    private val responseBuilder: StringBuilder,
    private val listState: LazyListState,
    private val messages: MutableState<List<ChatMessage>>,
    private val isLoading: MutableState<Boolean>,
) : FlowCollector<SseEvent> {
    /**
     * Event names other than these four are ignored.
     */
    override suspend fun emit(value: SseEvent) {
        when (value.event) {
            "token", "message" -> if (value.data.isNotEmpty()) {
                // Reached only for non-empty data, so an empty token causes no redraw or scroll.
                responseBuilder.append(value.data)
                // The whole builder is republished each time, so the bubble always shows
                // everything received so far.
                updateStreamingMessage(responseBuilder.toString(), loading = true)
                // A child coroutine: a user drag cancels the scroll, not the stream.
                coroutineScope { launch(block = scrollToLatestMessage(listState, messages)) }
            }
            "done" -> {
                updateStreamingMessage(responseBuilder.toString(), loading = false)
                isLoading.value = false
            }
            "error" -> {
                AppLogger.e("Chat", "Stream error: ${value.data}")
                // The partial reply is replaced by the error text, though responseBuilder still
                // holds it.
                updateStreamingMessage("❌ Error: ${value.data}", loading = false)
                isLoading.value = false
            }
        }
    }

    private fun updateStreamingMessage(content: String, loading: Boolean) {
        // With an empty list nothing changes; otherwise the last message is taken as the streaming
        // one.
        val last = messages.value.lastOrNull() ?: return
        messages.value = messages.value.dropLast(1) + last.copy(content = content, isLoading = loading)
    }
}
