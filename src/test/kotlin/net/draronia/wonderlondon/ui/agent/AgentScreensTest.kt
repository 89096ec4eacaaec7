package net.draronia.wonderlondon.ui.agent

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import net.draronia.wonderlondon.net.WebSocketClient
import net.draronia.wonderlondon.net.WebSocketManager
import net.draronia.wonderlondon.stubs.CockpitStandIn
import net.draronia.wonderlondon.ui.components.RealTimeIndicator
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each agent screen composed on its own with the stand-in cockpit's URL, as a caller would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AgentScreensTest {
    // Effects run on the main thread, as in the app. The default test dispatcher resumes them on
    // the socket's own thread, where the indicator's collector could stall for good.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createComposeRule(StandardTestDispatcher())

    // The compose rule's host activity is not in the app manifest: it is registered first.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            // Registers ComponentActivity with Robolectric's package manager, so the compose rule
            // can launch it.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private val url = CockpitStandIn.cockpitUrl

    /**
     * start() also reloads fleet.json and empties the records, the WORM chain and the task counts,
     * so every test begins from the same state.
     */
    @Before fun setUp() = CockpitStandIn.start()

    /**
     * runCatching turns the missing-node failure into false, so waitUntil keeps polling until the
     * timeout.
     */
    private fun waitText(text: String, substring: Boolean = false, ms: Long = 8_000) = compose.waitUntil(ms) {
        runCatching { compose.onNodeWithText(text, substring).fetchSemanticsNode() }.isSuccess
    }

    /**
     * Scrolls the node into view before clicking, so the click lands on it.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun gone(text: String) = compose.onNodeWithText(text, substring = true).assertDoesNotExist()

    @Test fun eccoPingsShowsSocketEventsWritesChipsAndDisconnectsOnLeave() {
        // Compose state: setting it to false removes the screen from composition and runs its
        // dispose effects.
        var shown by mutableStateOf(true)
        compose.setContent { if (shown) EccoScreen(jollyRogersUrl = url) }
        waitText("◆ ONLINE")
        waitText("Eco de ecco: __ping__", substring = true) // the start of the ping's reply
        compose.waitUntil(5_000) { WebSocketManager.getClient()?.isConnected == true }
        // The reference is kept because the manager returns null once the screen has left.
        val client = WebSocketManager.getClient()!!
        CockpitStandIn.pushEvent("""{"type":"agent.started","agent":"ecco","timestamp":"t"}""")
        waitText("Flea deployed. Agents arriving...")
        CockpitStandIn.pushEvent("""{"type":"log","agent":"ecco","data":"línea de log"}""")
        waitText("Agents arriving...\nlínea de log", substring = true)
        CockpitStandIn.pushEvent("""{"type":"agent.finished","agent":"ecco","data":{"latency":4242}}""")
        waitText("Job complete. latency: 4242ms")
        click("⚡ Ping Ecco")
        waitText("Pinging...")

        shown = false
        compose.waitForIdle()
        // Leaving composition must both drop the manager's client and close its socket.
        assertNull(WebSocketManager.getClient())
        assertFalse(client.isConnected)

        // Back on screen, then the cockpit goes down: the next ping shows it offline.
        shown = true
        waitText("◆ ONLINE")
        CockpitStandIn.stopCockpit()
        compose.mainClock.advanceTimeBy(5_100)
        waitText("○ OFFLINE")
    }

    @Test fun ladybitxShowsTheChainAndAuditsTheQuery() {
        // Two blocks are sealed on the gateway before composing. The screen then reads an intact
        // chain of 2 blocks: VERIFIED and "2".
        repeat(2) { seal("""{"event":"audit-$it"}""") }
        compose.setContent { LadybitxScreen(jollyRogersUrl = url) }
        waitText("◆ ONLINE")
        compose.onNodeWithText("VERIFIED").assertExists()
        compose.onNodeWithText("ONLINE").assertExists()
        compose.onNodeWithText("2").assertExists()
        // A blank query is not submitted; a chip fills the query and the button submits it.
        click("🔏 Ejecutar Auditoría")
        // The blank query must not have been submitted.
        gone("procesando auditoría")
        click("Verificar WORM")
        waitText("Verificar integridad de la cadena WORM")
        click("🔏 Ejecutar Auditoría")
        waitText("LadyBITx Ω procesando auditoría: Verificar integridad de la cadena WORM")

        CockpitStandIn.stopCockpit()
        compose.mainClock.advanceTimeBy(5_100)
        waitText("○ OFFLINE")
        compose.onNodeWithText("OFFLINE").assertExists()
    }

    @Test fun namaahShowsTheCountsAndSubmitsTheDesignQuery() {
        // Three chats of one agent: 1 active, 3 tasks done (all agent tasks), cpu 5 + 3·3, gpu 38 + 12/4.
        runBlocking { repeat(3) { OmniServerClient.chat(url, "hola", emptyList()) } }
        compose.setContent { NamaahScreen(jollyRogersUrl = url) }
        waitText("◆ ONLINE")
        listOf("1", "2", "14%", "41°C").forEach { compose.onNodeWithText(it).assertExists() }
        // Tasks done and agent tasks are both 3, so "3" shows twice.
        compose.onAllNodesWithText("3").assertCountEquals(2)
        click("🎨 Consultar Diseño")
        gone("procesando diseño")
        click("Paleta")
        waitText("Proponer una paleta de color")
        click("🎨 Consultar Diseño")
        waitText("Namaah Ω procesando diseño: Proponer una paleta de color")
    }

    @Test fun realTimeIndicatorShowsConnectionAndEachPushedEvent() {
        val client = WebSocketClient(url)
        compose.setContent { RealTimeIndicator(client) }
        compose.onNodeWithText("DISCONNECTED").assertExists()
        compose.onNodeWithText("Waiting for events...").assertExists()
        compose.mainClock.advanceTimeByFrame() // the indicator starts collecting before the socket opens
        client.connect()
        waitText("CONNECTED")
        CockpitStandIn.pushEvent("""{"type":"agent.started","agent":"ecco","timestamp":"t1"}""")
        waitText("🟢 ecco started")
        CockpitStandIn.pushEvent("""{"type":"agent.finished","agent":"ecco","data":{"latency":12,"tokens":3}}""")
        waitText("✅ ecco finished")
        compose.onNodeWithText("⚡ 12ms · 3 tokens").assertExists()
        assertTrue(bold("✅ ecco finished"))
        // Only finished events are drawn bold.
        assertFalse(bold("🟢 ecco started"))
        // Six lines at most: two more two-line events push the oldest ones out.
        CockpitStandIn.pushEvent("""{"type":"security.alert","data":{"alert":"intrusión"}}""")
        CockpitStandIn.pushEvent("""{"type":"gpu.changed","data":{"util":50,"temp":70}}""")
        waitText("🎮 GPU: 50% @ 70°C")
        compose.onNodeWithText("⚠️ Severity: info").assertExists()
        gone("🟢 ecco started")

        CockpitStandIn.stopCockpit()
        // Stopping the cockpit closes its sockets from the server side, and the indicator falls
        // back to DISCONNECTED.
        waitText("DISCONNECTED")
    }

    private fun bold(text: String): Boolean {
        val layout = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        // Font weight is read from the layout style, because semantics do not carry it.
        return layout[0].layoutInput.style.fontWeight == FontWeight.Bold
    }

    private fun seal(body: String) {
        // Posts straight to the gateway port. check() fails the test on any answer other than 200,
        // such as the 400 returned for an empty body.
        val c = URL("http://127.0.0.1:${CockpitStandIn.GATEWAY_PORT}/api/v1/worm/seal").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
        check(c.responseCode == 200); c.disconnect()
    }
}
