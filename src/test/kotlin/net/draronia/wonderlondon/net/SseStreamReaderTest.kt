package net.draronia.wonderlondon.net

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import net.draronia.wonderlondon.stubs.CockpitStandIn
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Issue 10 job 5 and the SSE parsing rules the chat rests on. */
class SseStreamReaderTest {
    /**
     * Collects what each of the three collectText callbacks receives.
     */
    private class Seen { val tokens = mutableListOf<String>(); var done = 0; val errors = mutableListOf<String>() }

    private fun unified(prompt: String) = Seen().also { s ->
        runBlocking {
            SseStreamReader(CockpitStandIn.cockpitUrl).streamUnifiedChat(prompt)
                .collectText({ s.tokens += it }, { s.done++ }, { s.errors += it })
        }
    }

    @Test fun unifiedChatDeliversTokensDoneAndErrorsToTheCallbacks() {
        CockpitStandIn.start()
        val ok = unified("hola mundo")
        // Every token arrives with its trailing space.
        assertEquals(listOf("Eco ", "de ", "auto: ", "hola ", "mundo "), ok.tokens)
        assertEquals(1, ok.done)
        assertTrue(ok.errors.isEmpty())
        val body = CockpitStandIn.lastBody("/api/v1/chat")!!
        assertEquals("auto" to "hola mundo", body.getString("agent") to body.getString("prompt"))
        // With "#error" in the prompt CockpitStandIn answers HTTP 500. Only the error callback
        // fires, with no tokens and no done.
        val failed = unified("falla #error")
        assertEquals(listOf("HTTP 500: Server Error"), failed.errors)
        assertEquals(0 to 0, failed.tokens.size to failed.done)
    }

    private fun serve(vararg responses: MockResponse, block: MockWebServer.(String) -> Unit) = MockWebServer().run {
        responses.forEach(::enqueue)
        // Port 0 lets the OS pick a free port on the loopback interface.
        start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        // The trailing slash is trimmed because the reader appends paths starting with "/".
        try { block(url("").toString().trimEnd('/')) } finally { shutdown() }
    }

    private fun chat(url: String, token: String = "") =
        runBlocking { SseStreamReader(url, token).streamChat("ecco", "hola", "s1").toList() }

    /**
     * By the expected list: a comment line is skipped, and two data lines of one JSON object join
     * into one event. Each non-JSON data line becomes its own raw-text event. "done":true adds an
     * empty done event, and the agent falls back to the requested one.
     */
    @Test fun streamChatJoinsSplitDataPassesNonJsonFlushesOnBlankLineAndNamesEvents() {
        val body = """
            |: comentario
            |data: {"content":"Ho",
            |data: "agent":"ladybitx"}
            |
            |data: {no es json}
            |data: texto plano
            |
            |event: token
            |data: {"content":"la","done":true}
            |event: done
            |data: {"agent":"x"}
            |
        """.trimMargin()
        serve(MockResponse().setHeader("Content-Type", "text/event-stream").setBody(body)) { url ->
            assertEquals(listOf(
                SseEvent("message", "Ho", "ladybitx"),
                SseEvent("message", "{no es json}"),
                SseEvent("message", "texto plano"),
                SseEvent("token", "la", "ecco"), SseEvent("done", ""),
                SseEvent("done", "{\"agent\":\"x\"}", "x"), SseEvent("done", ""),
            ), chat(url, "tok"))
            val sent = takeRequest()
            // The path carries the agent, and the token goes in the session header.
            assertEquals("/api/v1/ecco/chat tok", "${sent.path} ${sent.getHeader("X-BUHONET-Session")}")
            assertEquals("hola", org.json.JSONObject(sent.body.readUtf8()).getString("prompt"))
        }
    }

    @Test fun httpAndConnectionFailuresBecomeOneErrorEvent() {
        serve(MockResponse().setResponseCode(503)) { url ->
            assertEquals(listOf(SseEvent("error", "HTTP 503: Server Error")), chat(url))
        }
        var gone = ""
        // No responses are queued: the block keeps the URL and the server shuts down, so the chat
        // hits a closed port.
        serve { gone = it }
        val events = chat(gone)
        assertEquals("error", events.single().event)
        assertTrue(events.single().data.startsWith("Connection error: "))
    }
}
