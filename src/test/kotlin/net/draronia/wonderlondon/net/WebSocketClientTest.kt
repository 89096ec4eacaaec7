package net.draronia.wonderlondon.net

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.draronia.wonderlondon.stubs.CockpitStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebSocketClientTest {
    @Before fun setUp() = CockpitStandIn.start()

    @Test fun everyMessageTypeParsesToItsEventAndBadJsonToAnError() {
        val client = WebSocketClient(CockpitStandIn.cockpitUrl)
        // A copy-on-write list is used because the collector appends on an IO thread while the
        // test thread polls the size.
        val seen = CopyOnWriteArrayList<AgentEvent>()
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        val job = GlobalScope.launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { client.events.collect { seen += it } }
        client.connect()
        // Two Connected events come in: one on open and one for the initial greeting.
        awaitSize(seen, 2)
        val wrapped = """{"type":"event","event":{"type":"other","source":"s"}}"""
        val lost = """{"type":"reboot"}"""
        val messages = listOf(
            """{"type":"event","event":{"type":"agent.thinking","source":"ecco","data":{"from":"a","to":"b"}}}""",
            """{"type":"event","event":{"type":"telemetry.changed","data":{"v":1}}}""",
            wrapped, """{"type":"event"}""",
            """{"type":"agent.started","agent":"ecco","timestamp":"t"}""",
            """{"type":"agent.thinking","agent":"e","data":{"from":"a","to":"b"}}""",
            """{"type":"agent.responding","agent":"e","data":{"from":"a","to":"b"}}""",
            """{"type":"agent.idle","agent":"e","data":{"from":"a","to":"b"}}""",
            """{"type":"agent.failed","agent":"e","data":{"error":"x"}}""",
            """{"type":"agent.finished","agent":"e","data":{"latency":7,"tokens":3}}""",
            """{"type":"gpu.changed","data":{"util":50,"temp":70}}""",
            """{"type":"telemetry.changed","data":{"v":2}}""",
            """{"type":"power.changed"}""",
            """{"type":"worm.appended","data":{"blockId":"blk-1","eventType":"seal"}}""",
            """{"type":"wireguard.connected","data":{"ip":"10.0.0.2"}}""",
            """{"type":"wireguard.disconnected"}""",
            """{"type":"build.success","data":{"component":"fw"}}""",
            """{"type":"build.failed","data":{"component":"fw","error":"e"}}""",
            """{"type":"security.alert","data":{"alert":"a","severity":"high"}}""",
            lost, """{"agent":"x"}""", "no es json",
        )
        // Pushed in order, each message is expected to yield exactly one event, in the same order.
        messages.forEach(CockpitStandIn::pushEvent)
        awaitSize(seen, 2 + messages.size)
        // An "event" envelope is unwrapped, and its inner "source" becomes the agent. An envelope
        // with no inner event is Unknown("event", whole message), and a message without "type" is
        // Unknown("unknown"). power.changed with no data gives 2.8f and 85.
        val expected = listOf(
            AgentEvent.Connected, AgentEvent.Connected, // onOpen, then the stand-in's "initial" greeting
            AgentEvent.AgentThinking("ecco", "a", "b"),
            AgentEvent.TelemetryChanged(JSONObject("""{"v":1}""")),
            AgentEvent.Unknown("other", JSONObject(wrapped).getJSONObject("event").toString()),
            AgentEvent.Unknown("event", JSONObject("""{"type":"event"}""").toString()),
            AgentEvent.AgentStarted("ecco", "t"),
            AgentEvent.AgentThinking("e", "a", "b"),
            AgentEvent.AgentResponding("e", "a", "b"),
            AgentEvent.AgentIdle("e", "a", "b"),
            AgentEvent.AgentError("e", "x"),
            AgentEvent.AgentFinished("e", 7, 3),
            AgentEvent.GpuChanged(50, 70),
            AgentEvent.TelemetryChanged(JSONObject("""{"v":2}""")),
            AgentEvent.PowerChanged(2.8f, 85),
            AgentEvent.WormAppended("blk-1", "seal"),
            AgentEvent.WireguardConnected("10.0.0.2"),
            AgentEvent.WireguardDisconnected,
            AgentEvent.BuildSuccess("fw"),
            AgentEvent.BuildFailed("fw", "e"),
            AgentEvent.SecurityAlert("a", "high"),
            AgentEvent.Unknown("reboot", lost),
            AgentEvent.Unknown("unknown", """{"agent":"x"}"""),
        )
        // TelemetryChanged holds a JSONObject (no equals): compared by text.
        assertEquals(expected.map { it.toString() }, seen.dropLast(1).map { it.toString() })
        // The non-JSON message comes last and is the only Error, so it is checked apart and
        // dropped from the list comparison.
        val error = seen.last()
        assertTrue(error is AgentEvent.Error && error.message.startsWith("Parse error: "))
        client.disconnect()
        job.cancel()
    }

    /**
     * Polls every 20 ms for up to 5 s, then asserts the exact size, so extra events fail too.
     */
    private fun awaitSize(list: List<*>, n: Int) {
        val end = System.currentTimeMillis() + 5_000
        while (list.size < n && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(n, list.size)
    }
}
