package net.draronia.wonderlondon

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.util.concurrent.CopyOnWriteArrayList
import net.draronia.wonderlondon.stubs.CockpitStandIn
import net.draronia.wonderlondon.ui.ChatMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 10: the agent chat, opened with the cockpit's CHAT button, against the stand-in cockpit. */
@RunWith(RobolectricTestRunner::class)
class ChatTest : MainActivityTest() {
    private val welcome = "Bienvenido al Centro de Operaciones BUHONET Ω."
    /**
     * This is the one editable node on screen. onNode fails if there is none or more than one.
     */
    private val field get() = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))

    /**
     * onAllNodesWithText matches the whole text by default, so "CONECTADO" does not match
     * "DESCONECTADO".
     */
    private fun exact(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Counts indeterminate progress indicators, the loading spinners.
     */
    private fun spinners() = rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().size

    private fun openChat() {
        rule.onNodeWithText("CHAT").performClick()
        // The welcome line shows that the chat screen is up.
        waitText(welcome)
    }

    private fun send(text: String) {
        field.performTextInput(text)
        rule.onNodeWithText("➤").performClick()
    }

    /**
     * Keeps only chat posts, leaving out health checks and other requests.
     */
    private fun chatPosts() = CockpitStandIn.requests().filter { it.endsWith("/chat") }

    @Test fun checksTheCockpitThenWelcomesAndDisablesInputWhenItIsDown() {
        openChat()
        // Opening the chat checks the cockpit's health before the field is enabled.
        assertTrue(exact("CONECTADO") && "GET /api/health" in CockpitStandIn.requests())
        field.assertIsEnabled()
        tap("← VOLVER")
        // The cockpit is stopped before reopening, so the next health check fails.
        CockpitStandIn.stopCockpit()
        openChat()
        assertTrue(exact("DESCONECTADO") && !exact("CONECTADO"))
        field.assertIsNotEnabled()
    }

    @Test fun selectorListsTheFourAgentsAndTheChoiceChangesBannerAndEndpoint() {
        openChat()
        rule.onNode(hasText("🧠") and hasClickAction()).performClick()
        mapOf("ECCO Ω" to "Simbionte Cognitivo", "LadyBITx Ω" to "Auditora deóntica",
            "Namaah Ω" to "Inteligencia de interfaz", "Escanor Ω" to "Telemetría de hardware")
            .forEach { (name, description) -> rule.onNode(hasText(name) and hasText(description) and hasClickAction()).assertExists() }
        rule.onNode(hasText("Namaah Ω") and hasClickAction()).performClick()
        // Picking an agent replaces the ECCO banner.
        waitFor { !shown("ECCO Ω") }
        assertTrue(exact("Namaah Ω") && exact("Inteligencia de interfaz") && !shown("Escanor Ω"))
        send("diseña")
        waitText("Eco de namaah: diseña")
        // Exactly one chat post went out, and it went to namaah's endpoint, not ecco's.
        assertEquals(listOf("POST /api/v1/namaah/chat"), chatPosts())
    }

    @Test fun sendingStreamsTheReplyIntoTheAgentsBubbleAndASecondMessageGetsItsOwn() {
        openChat()
        // "content|loading" of the agent's (last) bubble each time the app's message list changes
        val bubble = CopyOnWriteArrayList<String>()
        // Every applied snapshot is seen. Only lists whose last item is an agent message are
        // recorded, as content and loading flag.
        val watch = Snapshot.registerApplyObserver { changed, _ ->
            changed.mapNotNull { ((it as? State<*>)?.value as? List<*>)?.lastOrNull() as? ChatMessage }
                .filter { !it.isUser }.forEach { bubble += "${it.content}|${it.isLoading}" }
        }
        send("hola cockpit")
        waitText("Eco de ecco: hola cockpit")
        watch.dispose()
        // First comes the empty loading bubble, then the first token filling that same bubble
        // rather than a new one.
        assertEquals(listOf("|true", "Eco |true"), bubble.take(2))
        // The finished bubble keeps the trailing space of the last token and has loading off.
        assertEquals("Eco de ecco: hola cockpit |false", bubble.last())
        // The placeholder shows again, so the field is emptied after sending.
        assertTrue(exact("hola cockpit") && exact("Escribe tu mensaje..."))
        waitFor { spinners() == 0 }
        field.assertIsEnabled()
        send("  otra vez  ")
        waitText("Eco de ecco: otra vez")
        assertTrue(shown("Eco de ecco: hola cockpit") && exact("otra vez"))
        // The prompt is the trimmed text alone.
        assertEquals("otra vez", CockpitStandIn.lastBody("/api/v1/ecco/chat")!!.getString("prompt"))
        assertEquals(2, chatPosts().size)
    }

    @Test fun aCockpitErrorEndsLoadingWithTheErrorInTheBubbleAndBlankInputSendsNothing() {
        openChat()
        // The expectation below relies on CockpitStandIn answering HTTP 500 to a message
        // containing #error.
        send("rompe #error")
        waitText("❌ Error: HTTP 500")
        waitFor { spinners() == 0 }
        field.assertIsEnabled()
        field.performTextInput("   ")
        // Blank or whitespace-only input keeps the send button disabled.
        rule.onNodeWithText("➤").assertIsNotEnabled()
    }
}
