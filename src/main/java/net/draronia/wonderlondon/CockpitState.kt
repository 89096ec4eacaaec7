/*
 * Immutable cockpit screen state: last signing result, cockpit and gateway health flags, and the
 * cockpit URL.
 */
package net.draronia.wonderlondon

data class CockpitState(
    val lastSign: String = "—",
    val isConnected: Boolean = false,
    val cockpitStatus: Boolean = false,
    val gatewayStatus: Boolean = false,
    val isCheckingConnection: Boolean = false,
    val jollyRogersUrl: String = "http://192.168.1.92"
)
