/*
 * Submits an audit query by updating the shared query, state and response holders that the button
 * and response composables read.
 */
package net.draronia.wonderlondon.ui.agent

import androidx.compose.runtime.MutableState

fun interface SubmitAuditAction : () -> Unit {
    class Impl(
        private val query: MutableState<String>,
        private val state: MutableState<LadybitxState>,
        private val response: MutableState<String>
    ) : SubmitAuditAction {
        override fun invoke() {
            // Blank queries are ignored, and so are submissions made while isProcessing is true.
            if (query.value.isBlank() || state.value.isProcessing) return
            // lastAudit keeps the submitted query text; the query holder itself is left unchanged.
            state.value = state.value.copy(isProcessing = true, lastAudit = query.value)
            response.value = "LadyBITx Ω procesando auditoría: ${query.value}"
            state.value = state.value.copy(isProcessing = false)
        }
    }
}
