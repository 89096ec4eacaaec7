/*
 * Provides a callback object whose invocation does nothing.
 */
package net.draronia.wonderlondon.ui.agent

private object EccoScreenNoOp : () -> Unit {

    override fun invoke() {
    }
}
