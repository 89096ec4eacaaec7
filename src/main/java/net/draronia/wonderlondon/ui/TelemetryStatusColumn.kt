/*
 * Lists the selected node's status as label/value rows, turning raw readings and flags into
 * display text; the profile and running-test rows appear only when they apply.
 */
package net.draronia.wonderlondon.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// ── Columna de estado del nodo seleccionado ──
private class TelemetryStatusColumn(
    private val sel: IluNodeUi,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        TelemetryStatusRow("Firmware", sel.firmware)
        if (sel.profile.isNotBlank()) TelemetryStatusRow("Perfil", sel.profile)
        TelemetryStatusRow("LED (GPIO2)", sel.ledState)
        TelemetryStatusRow("Push", sel.lastSeen)
        // Voltage prints with two decimals in the default locale, so 13.256 gives "13.26V "
        // followed by the batteryState text.
        TelemetryStatusRow("Batería LiFePO4", "%.2fV ".format(sel.v) + batteryState(sel.v))
        TelemetryStatusRow("Shunt (GPIO35)", "%.3fA".format(sel.a))
        TelemetryStatusRow("Red 220V",
            if (sel.gridCharge) "● CARGANDO (conectada)" else "○ CORTADA")
        TelemetryStatusRow("Zero-cross",
            if (sel.gridPresent) "detectado" else "no (offline/desenchufada)")
        TelemetryStatusRow("LDR Ω-010 (GPIO34)",
            if (sel.ldrRaw <= 0) "AUSENTE (raw=0)" else "raw=${sel.ldrRaw}")
        TelemetryStatusRow("Watchdog", if (sel.watchdog) "\u26a0\ufe0f ALERTA" else "ok")
        // The mode and sample count show only while a test runs.
        if (sel.testActive)
            TelemetryStatusRow("Test en curso",
                "⚡ ${sel.testMode} · ${sel.testSamples} muestras")
    }
}
