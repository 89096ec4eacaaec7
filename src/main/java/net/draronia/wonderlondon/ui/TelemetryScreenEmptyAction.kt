/*
 * Shared callback that does nothing, for controls that need a handler but have no effect.
 */
package net.draronia.wonderlondon.ui

internal object TelemetryScreenEmptyAction : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
