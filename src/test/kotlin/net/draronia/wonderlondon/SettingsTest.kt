package net.draronia.wonderlondon

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import net.draronia.wonderlondon.stubs.CockpitStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 7: cockpit → CONFIG, edit, test the connection, save or not. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : MainActivityTest() {
    private fun open() { tap("CONFIG"); waitText("CONFIGURACIÓN") }
    private fun node(text: String) = rule.onNodeWithText(text).performScrollTo()
    private fun edit(label: String, text: String) = node(label).performTextReplacement(text)
    /**
     * Toggles are picked by their index among all toggleable nodes on the screen.
     */
    private fun toggle(i: Int) = rule.onAllNodes(isToggleable())[i].performScrollTo().performClick()
    private fun back() = node("←").performClick()
    private fun saveOn(on: Boolean) {
        // When disabled, the button must also lack the full "💾 GUARDAR CAMBIOS" label.
        rule.onNodeWithText("💾").run { if (on) assertIsEnabled() else assertIsNotEnabled() }
        assertEquals(on, shown("💾 GUARDAR CAMBIOS"))
    }
    private fun telemetryShows(text: String) {
        tap("TELEMETRÍA"); waitText(text); tap("← Volver"); waitText("WONDERLONDON")
    }

    @Test fun everyEditTurnsOnSaveAndTheSavedAddressIsUsed() {
        val edits = listOf<() -> Unit>(
            { edit("IP del servidor", "127.0.0.2") }, { edit("Puerto cockpit", "3001") },
            { edit("Puerto gateway", "8081") }, { edit("Host remoto", "otro.example") }, { toggle(0) },
            { edit("Refresco (ms)", "5000") }, { toggle(1) }, { toggle(2) }, { node("EN").performClick() },
        )
        // Each edit is made on a freshly opened screen and left with back without saving. Save
        // must start disabled each time, so leaving discards unsaved edits.
        for (change in edits) {
            open(); saveOn(false)
            change(); saveOn(true)
            back()
        }
        open()
        // After the loop the original address still shows, so none of those edits were stored.
        assertTrue(shown("127.0.0.1") && shown("3000"))
        edit("Puerto cockpit", "3999")
        rule.onNodeWithText("💾").performClick()
        saveOn(false)
        back()
        // The saved port is what the telemetry screen then uses.
        telemetryShows("http://127.0.0.1:3999")
        open()
        // Put back the port CockpitStandIn listens on, so telemetry can show node data again.
        edit("Puerto cockpit", "${CockpitStandIn.COCKPIT_PORT}")
        node("💾 GUARDAR CAMBIOS").performClick()
        saveOn(false)
        back()
        telemetryShows("ilu-ric08-01")
    }

    @Test fun connectionTestUsesTheEditedAddress() {
        open()
        val health = { CockpitStandIn.requests().count { it == "GET /api/health" } }
        val before = health()
        node("🔗 PROBAR CONEXIÓN").performClick()
        waitText("✅ Conexión exitosa (HTTP 200)")
        // Each press of the test button sends exactly one health request.
        assertEquals(before + 1, health())
        edit("Puerto cockpit", "3999")
        // The shown URL follows the edited, unsaved port.
        assertTrue(shown("http://127.0.0.1:3999/api/health"))
        node("🔗 PROBAR CONEXIÓN").performClick()
        waitText("❌ Sin conexión")
        // The count is unchanged: the second test went to the edited port, not to CockpitStandIn.
        assertEquals(before + 1, health())
    }

    @Test fun badPortTextIsNotSavedWithTheOtherEdits() {
        open()
        edit("Puerto cockpit", "30x0")
        // Port text that is not a number keeps save disabled.
        saveOn(false)
        edit("Host remoto", "otro.example")
        node("💾 GUARDAR CAMBIOS").performClick()
        back(); open()
        assertTrue(shown("otro.example"))
        // After reopening, the other edit is kept but the port field shows the stored value, not
        // "30x0".
        assertEquals("3000", rule.onNodeWithText("Puerto cockpit").fetchSemanticsNode().config[
            androidx.compose.ui.semantics.SemanticsProperties.EditableText].text)
    }
}
