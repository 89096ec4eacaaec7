package net.draronia.wonderlondon.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.IOException
import java.security.MessageDigest
import net.draronia.wonderlondon.MainActivity
import net.draronia.wonderlondon.stubs.AndroidKeyStoreStandIn
import net.draronia.wonderlondon.stubs.CockpitStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Cockpit → OTA · WIFI contra el cockpit de pruebas (fleet.json: 01 fw 1.4.2 online, 02 fw 1.5.0 online, 03 offline). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class OtaConfigScreenTest {
    /**
     * Order 0 runs before the compose rule at order 1, which launches the activity.
     */
    @get:Rule(order = 0) val standIns = object : ExternalResource() {
        override fun before() { AndroidKeyStoreStandIn.install(); CockpitStandIn.start() }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Returns a count of matching nodes, not a boolean.
     */
    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size

    private fun waitFor(text: String, count: Int = 1, substring: Boolean = false) =
        rule.waitUntil(20_000) { shown(text, substring) >= count }

    private fun node(text: String): SemanticsNodeInteraction = rule.onNodeWithText(text).performScrollTo()

    /**
     * By default this waits until the cockpit's firmware version is shown.
     */
    private fun openOta(until: String = CockpitStandIn.firmwareVersion, substring: Boolean = false) {
        rule.onNodeWithText("OTA · WIFI").performClick()
        waitFor("FIRMWARE DEL COCKPIT")
        waitFor(until, substring = substring)
    }

    @Test
    fun firmwareCardShowsTheCockpitFirmware() {
        // 2048 bytes cycling 0..255. The card shows the size and the first 16 hex digits of their
        // SHA-256.
        CockpitStandIn.firmware = ByteArray(2048) { it.toByte() }
        CockpitStandIn.firmwareVersion = "2.0.1"
        openOta()
        val sha = MessageDigest.getInstance("SHA-256").digest(CockpitStandIn.firmware)
            .joinToString("") { "%02x".format(it) }
        node("2048 bytes")
        node(sha.take(16))
        // Los dos nodos online quedan atrás de 2.0.1: cada uno ofrece su OTA.
        waitFor("⬆ 2.0.1", count = 2)
    }

    @Test
    fun otaPushUpdatesTheOutdatedNode() {
        openOta()
        // Only 01, on 1.4.2, is behind 1.5.0. 02 is already up to date and 03 is offline.
        waitFor("⬆ 1.5.0")
        assertEquals(1, shown("✅ al día"))
        assertEquals(1, shown("offline"))
        // Selects 02 as the WiFi target, so the later checks show the OTA push leaves that choice
        // alone.
        node("ilu-ric08-02").performClick()
        node("📶 PUSH WIFI → ilu-ric08-02").assertIsEnabled()
        // While holding runs, the push is still in flight, and both the OTA and WiFi buttons must
        // be disabled.
        CockpitStandIn.holding {
            node("⬆ 1.5.0").performClick()
            node("⬆ 1.5.0").assertIsNotEnabled()
            node("📶 PUSH WIFI → ilu-ric08-02").assertIsNotEnabled()
        }
        waitFor("✅ OK · ilu-ric08-01 · updated")
        waitFor("✅ al día", count = 2)
        assertEquals(0, shown("⬆ 1.5.0"))
        assertEquals(1, shown("offline"))
        node("📶 PUSH WIFI → ilu-ric08-02").assertIsEnabled()
        val body = CockpitStandIn.lastBody("/api/ota/push")!!
        assertEquals("ilu-ric08-01" to "1.5.0", body.getString("nodeId") to body.getString("version"))
        // The cockpit's stored firmware for node 01 changes as well.
        assertEquals("1.5.0", CockpitStandIn.nodes().getJSONObject(0).getString("firmware"))
    }

    @Test
    fun wifiPushSendsTheCredentialsToTheChosenNode() {
        openOta()
        waitFor("📶 PUSH WIFI → elige nodo")
        // Disabled until a node is chosen.
        node("📶 PUSH WIFI → elige nodo").assertIsNotEnabled()
        node("ilu-ric08-01").performClick()
        node("SSID").performTextInput("Draronia-5G")
        node("Clave").performTextInput("s3creta")
        node("Host").performTextInput("127.0.0.1")
        node("📶 PUSH WIFI → ilu-ric08-01").performClick()
        waitFor("✅ OK · ilu-ric08-01 · wifi enviado")
        val body = CockpitStandIn.lastBody("/api/wifi/push")!!
        assertEquals(listOf("ilu-ric08-01", "Draronia-5G", "s3creta", "127.0.0.1"),
            listOf("nodeId", "ssid", "pass", "host").map { body.getString(it) })

        // The SSID field is found by the text typed into it. An empty SSID makes the cockpit
        // answer 400.
        node("Draronia-5G").performTextClearance()
        node("📶 PUSH WIFI → ilu-ric08-01").performClick()
        waitFor("❌ HTTP 400 · ssid vacío")
    }

    @Test
    fun emptyFleetAsksToConnectTheCockpit() {
        // Stopped before opening, so the fleet loads empty. The wait is for any line starting with
        // "❌ ".
        CockpitStandIn.stopCockpit()
        openOta(until = "❌ ", substring = true)
        assertEquals(1, shown("Flota vacía — conecta al Cockpit."))
        assertEquals(0, shown("ilu-ric08", substring = true))
    }

    @Test
    fun otaApiErrorAnswers() {
        val api = OtaApi(CockpitStandIn.cockpitUrl)
        assertEquals("❌ HTTP 404 · nodo desconocido: ilu-x", api.push("ilu-x"))
        // Una ruta que el cockpit no sirve: meta lleva el código, firmware lanza.
        val wrong = OtaApi("${CockpitStandIn.cockpitUrl}/x")
        // meta() reports a failure as an "error" field instead of throwing.
        assertEquals("HTTP 404", wrong.meta().getString("error"))
        assertTrue(assertThrows(IOException::class.java) { wrong.firmware() }.message!!.startsWith("HTTP 404"))
        // Cockpit caído: push responde con el error, firmware lanza.
        CockpitStandIn.stopCockpit()
        // With the cockpit down, push returns an error line while firmware() throws.
        assertTrue(api.push("ilu-ric08-01").startsWith("❌ Error: "))
        assertThrows(IOException::class.java) { api.firmware() }
    }
}
