package net.draronia.wonderlondon.ui.agent

import androidx.compose.runtime.MutableState

// Accessors of Ecco's MutableStates: a read makes the reading composable recompose on change.
internal fun eccoStateOf(state: MutableState<EccoState>): EccoState = state.value

/**
 * With mutableStateOf's default policy, setting an equal value triggers no recomposition. Any
 * other value recomposes every reader of this holder.
 */
internal fun setEccoState(state: MutableState<EccoState>, value: EccoState) {
    state.value = value
}

internal fun setResponse(response: MutableState<String>, text: String) {
    response.value = text
}

/**
 * This is the same read as eccoStateOf; both observe whichever holder is passed in.
 */
internal fun readState(state: MutableState<EccoState>): EccoState = state.value

internal fun writeState(state: MutableState<EccoState>, value: EccoState) {
    state.value = value
}

internal fun readQuery(query: MutableState<String>): String = query.value

internal fun writeResponse(response: MutableState<String>, text: String) {
    response.value = text
}

internal fun readResponse(response: MutableState<String>): String = response.value
