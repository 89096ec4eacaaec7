package net.draronia.wonderlondon.ui

import androidx.compose.runtime.MutableState

/**
 * Setter directo para el `onValueChange` del campo SSID.
 */
internal class WifiSsidSetter(
    private val wifiSsid: MutableState<String>,
) : (String) -> Unit {
    /**
     * Stores the text unchanged on every keystroke, with no trimming or validation.
     */
    override fun invoke(ssid: String) {
        wifiSsid.writeWifiSsid(ssid)
    }

}
