package net.draronia.wonderlondon.ui.agent

import net.draronia.wonderlondon.net.SseStreamReader
import net.draronia.wonderlondon.net.collectText
import net.draronia.wonderlondon.ui.ChatMessage

/**
 * Ecco's chat through the cockpit: one streamed answer of the "ecco" agent, gathered whole.
 */
object OmniServerClient {

    data class Reply(val text: String)

    /**
     * Earlier messages go ahead of the user's text in the prompt, one per line. An error event
     * (cockpit down, HTTP error) is thrown as an IOException.
     */
    suspend fun chat(baseUrl: String, userText: String, messages: List<ChatMessage>): Reply {
        /**
         * For example, history "hi" and "ok" with text "again" give "hi\nok\nagain". With no
         * history the prompt is the text alone.
         */
        val prompt = (messages.map { it.content } + userText).joinToString("\n")
        val text = StringBuilder()
        var error: String? = null
        SseStreamReader(baseUrl).streamChat("ecco", prompt).collectText(
            onToken = { text.append(it) },
            onDone = {},
            onError = { error = it },
        )
        /**
         * When an error arrived, the tokens already gathered are dropped, and the last error
         * reported wins.
         */
        error?.let { throw java.io.IOException(it) }
        return Reply(text.toString())
    }
}
