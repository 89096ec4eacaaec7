/*
 * Creates the send handler. It appends the user's message and an empty agent reply to caller-owned
 * state, clears the input and sets the loading flag. It then launches two coroutines: one scrolls
 * to the newest message, and the other streams the reply into ChatStreamCollector.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.draronia.wonderlondon.log.AppLogger
import net.draronia.wonderlondon.net.SseStreamReader

internal fun sendMessageAction(
    coroutineScope: CoroutineScope,
    inputText: MutableState<String>,
    isLoading: MutableState<Boolean>,
    messages: MutableState<List<ChatMessage>>,
    selectedAgent: MutableState<AgentInfo>,
    listState: LazyListState,
    jollyRogersUrl: String
): () -> Unit = {
    if (inputText.value.isNotBlank() && !isLoading.value) {
        val userMessage =
            ChatMessage(
                content = inputText.value,
                isUser = true
            )
        // A new list is assigned instead of mutating the old one, so the MutableState registers
        // the change.
        messages.value = messages.value + userMessage

        // The prompt is captured before the input is cleared, otherwise an empty string would be
        // sent.
        val prompt = inputText.value
        inputText.value = ""

        // Empty agent message that the stream collector fills in as chunks arrive
        val streamingMessage =
            ChatMessage(
                content = "",
                isUser = false,
                agent = selectedAgent.value.id,
                isLoading = true
            )
        // Added after the user message, so the placeholder is the last item in the list.
        messages.value = messages.value + streamingMessage
        isLoading.value = true

        coroutineScope.launch(block = scrollToLatestMessage(listState, messages))

        coroutineScope.launch {
            AppLogger.d("Chat", "Starting streaming chat with ${selectedAgent.value.id}")
            val sseReader = SseStreamReader(jollyRogersUrl)
            // This buffer, the list state and both flags are handed to the collector that consumes
            // the stream.
            val responseBuilder = StringBuilder()

            sseReader
                .streamChat(
                    agentId = selectedAgent.value.id,
                    prompt = prompt
                ).collect(
                    ChatStreamCollector(
                        responseBuilder = responseBuilder,
                        listState = listState,
                        messages = messages,
                        isLoading = isLoading
                    )
                )
        }
    }
}
