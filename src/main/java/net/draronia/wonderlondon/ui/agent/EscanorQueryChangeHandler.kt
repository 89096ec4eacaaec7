/*
 * Returns a callback that stores each new query text into the given Compose state.
 */
package net.draronia.wonderlondon.ui.agent

import androidx.compose.runtime.MutableState

internal fun queryChangeHandler(queryState: MutableState<String>): (String) -> Unit = { queryState.value = it }
