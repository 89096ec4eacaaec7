package net.draronia.wonderlondon.ui

import java.util.UUID

// Data class for chat messages
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val content: String,
    val isUser: Boolean,
    val agent: String = "user",
    val timestamp: Long = System.currentTimeMillis(),
    val isLoading: Boolean = false
)
