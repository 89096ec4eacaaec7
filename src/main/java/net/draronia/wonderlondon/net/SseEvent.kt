/*
 * Holds one parsed server-sent event: its type, text and optional id.
 */
package net.draronia.wonderlondon.net

data class SseEvent(
    val event: String = "message",
    val data: String = "",
    val id: String? = null,
)
