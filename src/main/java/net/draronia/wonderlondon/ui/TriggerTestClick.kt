/*
 * Runs a test for the selected item when invoked as a click handler. It sets busy, clears the old
 * result and calls the API on an IO coroutine. It then stores the result and clears busy on the
 * main dispatcher.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class TriggerTestClick(
    private val scope: CoroutineScope,
    private val selectedId: MutableState<String?>,
    private val testBusy: MutableState<Boolean>,
    private val testResult: MutableState<String>,
    private val api: IluApi,
    private val testMode: MutableState<String>,
    private val testWindow: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        val id = selectedId.value
        // With no selection nothing changes: busy stays false and the previous result remains.
        if (id == null) return
        testBusy.value = true
        testResult.value = ""
        scope.launch(Dispatchers.IO) {
            // The test window is given in seconds; the API expects milliseconds.
            val r = api.triggerTest(
                id, testMode.value, testWindow.value * 1000,
            )
            // Shared state is written back on Main once the call returns; for example, a window of
            // 15 was sent as 15000.
            withContext(Dispatchers.Main) {
                testResult.value = r
                testBusy.value = false
            }
        }
    }
}
