package net.draronia.wonderlondon.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.text.TextLayoutResult
import net.draronia.wonderlondon.MainActivity
import net.draronia.wonderlondon.stubs.AndroidKeyStoreStandIn
import net.draronia.wonderlondon.stubs.CockpitStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** Cockpit → TELEMETRÍA ILU contra el cockpit de pruebas (fleet.json: 01 y 02 online, 03 offline). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TelemetryScreenTest {
    /**
     * Order 0 runs before the compose rule at order 1 launches MainActivity, so the keystore
     * provider and both servers exist when the activity starts.
     */
    @get:Rule(order = 0) val standIns = object : ExternalResource() {
        override fun before() { AndroidKeyStoreStandIn.install(); CockpitStandIn.start() }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Counts matches instead of asserting, so zero is a normal answer while waiting.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size
    /**
     * On a timeout this rethrows with the whole semantics tree printed, so a failure shows what
     * was on screen.
     */
    private fun waitFor(text: String) = try { rule.waitUntil(10_000) { shown(text) > 0 } } catch (e: Throwable) {
        throw AssertionError("'$text' not shown in:\n" + rule.onRoot().printToString(), e)
    }

    /** Scrolls the screen's list (list 0, the outer one) or the node list (1, inside it) to [text]. */
    private fun scrollTo(text: String, list: Int = 0) =
        rule.onAllNodes(hasScrollToNodeAction())[list].performScrollToNode(hasText(text, substring = true))

    private fun tap(text: String, list: Int = 0) {
        // The node list sits inside the outer list. The outer one is scrolled to the node card
        // first, so the inner list is on screen before it is scrolled.
        if (list == 1) scrollTo("NODO ACTIVO")
        scrollTo(text, list)
        rule.onNodeWithText(text, substring = true).performClick()
    }

    private fun colorOf(text: String): Color {
        val out = mutableListOf<TextLayoutResult>()
        // Semantics carry no text colour, so it is read from the style of the first text layout
        // result.
        rule.onNodeWithText(text, substring = true).fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!(out)
        return out[0].layoutInput.style.color
    }

    /** Points of the V curve (the gold path) drawn in the curve card; 0 while it has no line. */
    private fun curvePoints(): Int {
        scrollTo("CURVA DE DESCARGA")
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // The whole window is drawn into an offscreen bitmap. Robolectric's shadow canvas then
        // records each path with its paint.
        val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        val drawn = shadowOf(canvas)
        // Only paths drawn with the gold paint are counted; every other path in the window is
        // ignored.
        return (0 until drawn.pathPaintHistoryCount).filter { drawn.getDrawnPathPaint(it).color == 0xFFD4AF37.toInt() }
            .sumOf { shadowOf(drawn.getDrawnPath(it)).points.size }
    }

    private fun poll() {
        val n = fleetPolls()
        // Runs the main clock through one 3 s poll interval, then waits until the fleet request
        // count has grown, so the next check sees the new reading.
        rule.mainClock.advanceTimeBy(3_000)
        rule.waitUntil(10_000) { fleetPolls() > n }
    }

    private fun fleetPolls() = CockpitStandIn.requests().count { it == "GET /api/ilu-ric08/fleet" }

    private fun open() {
        rule.onNodeWithText("TELEMETRÍA ILU").performClick()
        waitFor("CONECTADO · 2 NODOS")
    }

    @Test fun fleetIsPolledAndTheSelectedNodeDiagnosed() {
        open()
        listOf("💡2 LED · 🔋4 bat", "ilu-ric08-02", "ilu-ric08-03").forEach { waitFor(it) }
        // The first online node is selected and diagnosed with its real readings.
        waitFor("DIAGNÓSTICO · 💡4 LED · 🔋4 bat")
        listOf("13.12 V", "1.8 A AMB", "12.0 / 14.4 V", "SW ON · MOT OFF", "2026-12-13T00:15:02Z", "SÍ")
            .forEach { assertTrue(it, shown(it) > 0) }
        // One curve point per poll (every 3 s): a line once there are two. The waits above may
        // already have let the clock run past a poll, so the count follows the polls made.
        val onePointPerPoll = { fleetPolls().let { if (it < 2) 0 else it } == curvePoints() }
        rule.waitUntil(10_000, onePointPerPoll)
        repeat(2) { poll(); rule.waitUntil(10_000, onePointPerPoll) }
        tap("ilu-ric08-02", list = 1)
        listOf("12.64 V", "0.6 A SRC", "SW OFF · MOT ON", "2026-12-13T00:14:47Z").forEach { waitFor(it) }
        // A 12 V pack at 10 V is critical, as its red reading says.
        CockpitStandIn.setVolts("ilu-ric08-02", 10.0); poll()
        waitFor("10.00 V"); waitFor("⚠️ CRÍTICO")
        assertEquals(Color(0xFFEF4444), colorOf("⚠️ CRÍTICO"))
        CockpitStandIn.stopCockpit()
        // With the cockpit down, the next poll fails. The last reading (10.00 V) stays on screen
        // next to DESCONECTADO.
        rule.mainClock.advanceTimeBy(3_000)
        waitFor("DESCONECTADO")
        assertTrue(shown("10.00 V") > 0)
    }

    @Test fun sohFromTheNewestRecordAndTheProfileCells() {
        // The records are posted before the screen opens, so its first read of each node already
        // finds them.
        val api = IluApi(CockpitStandIn.cockpitUrl)
        api.triggerTest("ilu-ric08-01", "discharge", 300_000)
        api.triggerTest("ilu-ric08-01", "discharge", 30_000)   // newest: 12.82 V over 4 cells
        api.triggerTest("ilu-ric08-02", "discharge", 300_000)  // 9.64 V over 4 cells: clamped to 0
        api.triggerTest("ilu-ric08-03", "discharge", 30_000)   // 11.08 V over 2 cells: clamped to 100
        open()
        // Newest record of 01: 12.82 V / 4 cells = 3.205, shown as 3.21 V.
        waitFor("≈ 37% (V min/celda 3.21V)")
        waitFor("discharge · 30 muestras · V 12.82–13.12 · lat 70ms")
        tap("ilu-ric08-02", list = 1)
        // 9.64 V / 4 cells = 2.41 V.
        waitFor("≈ 0% (V min/celda 2.41V)")
        tap("ilu-ric08-03", list = 1)
        // 11.08 V / 2 cells = 5.54 V.
        waitFor("≈ 100% (V min/celda 5.54V)")
    }

    @Test fun batteryTestSendsModeAndWindowAndShowsTheAnswer() {
        open()
        waitFor("sin ensayos aún")
        tap("⚡ CARGA"); tap("2m")
        tap("INICIAR TEST DE CARGA")
        waitFor("✅ OK · ilu-ric08-01 · done")
        assertEquals(Color(0xFF10B981), colorOf("✅ OK"))
        // lastBody keeps only the most recent POST body for each path.
        val body = CockpitStandIn.lastBody("/api/ilu-ric08/test/once")!!
        assertEquals(listOf("ilu-ric08-01", "charge", 120_000), listOf(body["nodeId"], body["mode"], body["windowMs"]))
        // The new record shows once the node is selected again.
        tap("ilu-ric08-02", list = 1); tap("ilu-ric08-01", list = 1)
        // A charge record's minimum is the current pack voltage: 13.12 V / 4 cells = 3.28 V.
        waitFor("≈ 51% (V min/celda 3.28V)")
        CockpitStandIn.stopCockpit()
        // With the cockpit stopped, the same request fails and the answer line turns to the red
        // error.
        tap("INICIAR TEST DE CARGA")
        waitFor("❌ Error: ")
        assertEquals(Color(0xFFEF4444), colorOf("❌ Error: "))
    }

    @Test fun securityArmsTheNodeForAnHour() {
        open()
        scrollTo("📡 ACTIVO (armar manual)")
        tap("ARMAR SECURITY AHORA (60min)")
        waitFor("🛡️ ilu-ric08-01 · armed · hasta ")
        waitFor("💤 ARMADO")
        assertEquals(60, CockpitStandIn.lastBody("/api/ilu-ric08/security/arm")!!.getInt("minutes"))
    }
}
