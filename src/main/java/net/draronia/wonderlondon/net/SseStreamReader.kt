package net.draronia.wonderlondon.net

import kotlinx.coroutines.flow.Flow

/** Recopila los SseEvents de texto y los despacha a los callbacks. */
suspend fun Flow<SseEvent>.collectText(
    onToken: (String) -> Unit,
    onDone: () -> Unit,
    onError: (String) -> Unit,
) {
    collect { ev ->
        when (ev.event) {
            "token", "message" -> if (ev.data.isNotEmpty()) onToken(ev.data)
            "done"             -> onDone()
            "error"            -> onError(ev.data)
        }
    }
}
