/*
 * Works as a no-argument callback that submits the current query. It stores the query as
 * lastDesign, writes a processing message into the shared response, and then clears isProcessing.
 */
package net.draronia.wonderlondon.ui.agent

import androidx.compose.runtime.MutableState

class NamaahSubmitAction(
  private val query: MutableState<String>,
  private val state: MutableState<NamaahState>,
  private val response: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    // Queries that are empty or only whitespace are ignored, and so are submits made while
    // isProcessing is already true.
    if (query.value.isNotBlank() && !state.value.isProcessing) {
      state.value = state.value.copy(lastDesign = query.value, isProcessing = true)
      response.value = "Namaah \u03a9 procesando dise\u00f1o: " + query.value
      state.value = state.value.copy(isProcessing = false)
    }
  }
}
