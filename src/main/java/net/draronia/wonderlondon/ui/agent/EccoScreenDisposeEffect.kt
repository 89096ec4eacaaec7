/*
 * Supplies a disposable-effect body whose cleanup closes the shared WebSocketManager connection
 * when the effect leaves composition.
 */
package net.draronia.wonderlondon.ui.agent

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import net.draronia.wonderlondon.net.WebSocketManager

private object EccoScreenDisposeEffect : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return object : DisposableEffectResult {
            override fun dispose() {
                // The scope argument is unused, and disconnect runs once per disposal.
                WebSocketManager.disconnect()
            }
        }
    }
}
