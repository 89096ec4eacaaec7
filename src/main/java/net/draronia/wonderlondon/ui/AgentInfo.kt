/*
 * Immutable display record for one agent, pairing text fields with a Compose color.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.ui.graphics.Color

data class AgentInfo(
    val id: String,
    val name: String,
    val icon: String,
    val color: Color,
    val description: String
)
