package net.draronia.wonderlondon.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import net.draronia.wonderlondon.stubs.CockpitStandIn
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IluApiTest {
    /**
     * A getter, so every use builds a new IluApi.
     */
    private val api get() = IluApi(CockpitStandIn.cockpitUrl)

    @Before fun setUp() = CockpitStandIn.start()

    @Test fun fleetParsesEveryFieldUnderTheScreensNames() {
        val nodes = api.fleet()
        assertEquals(listOf("ilu-ric08-01", "ilu-ric08-02", "ilu-ric08-03"), nodes.map { it.nodeId })
        val n = nodes[0]
        assertEquals("💡4 LED · 🔋4 bat", n.profile)
        assertEquals(13.12f, n.v); assertEquals(-1.8f, n.a)
        assertTrue(n.gridCharge && n.gridPresent && n.watchdog && n.online)
        assertEquals(412, n.ldrRaw); assertEquals("2026-12-13T00:15:02", n.lastSeen)
        assertEquals(IluNodeUi.Th(12.0f, 14.4f), n.th)
        assertEquals(IluNodeUi.Sw(s1 = true, senPct = 37), n.sw)
        assertEquals("2026-12-13T00:15:02Z", n.ts)
        assertNull(nodes[1].sw.senPct)
        assertTrue(nodes[2].sw.powerSave && !nodes[2].online)
        // After a test the node reports it in corte_test.
        api.triggerTest("ilu-ric08-02", "charge", 5_000)
        val t = api.fleet()[1]
        assertEquals("charge" to 5, t.testMode to t.testSamples)
    }

    /** The stand-in always answers JSON tokens in file order: these two rules need their own answers. */
    @Test fun bareTextTokenAndOnlineFirstOrder() {
        // Online nodes come first, newest lastSeenAt first among them. "off" has the latest time
        // but is offline, so it ends up last.
        val fleet = """{"nodes":[
            {"nodeId":"off","online":false,"lastSeenAt":"2026-12-13T09:00:00Z"},
            {"nodeId":"old","online":true,"lastSeenAt":"2026-12-13T07:00:00Z"},
            {"nodeId":"new","online":true,"lastSeenAt":"2026-12-13T08:00:00Z"}]}"""
        val seen = mutableListOf<String?>()
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // Records the session header of every request, including the token request.
                    seen += request.getHeader("X-BUHONET-Session")
                    // The token body is plain text with surrounding spaces and a newline, which
                    // must be trimmed.
                    return MockResponse().setBody(if (request.path == "/api/token") " tok-plano \n" else fleet)
                }
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        try {
            val a = IluApi(server.url("/").toString().trimEnd('/'))
            assertEquals(listOf("new", "old", "off"), a.fleet().map { it.nodeId })
            assertEquals("tok-plano", a.token)
            // The fetched token is then sent on the fleet request.
            assertEquals("tok-plano", seen.last())
        } finally { server.shutdown() }
    }

    @Test fun secBitacoraSavesThePdfOrReportsTheCode() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        api.triggerTest("ilu-ric08-01", "discharge", 30_000)
        val ok = api.requestSecBitacora("ilu-ric08-01", ctx)
        assertTrue(ok, ok.startsWith("✅ Bitácora SEC"))
        // The PDF name is built from the node id.
        val f = File(ctx.filesDir, "bitacora-sec-ric08-ilu-ric08-01.pdf")
        assertTrue(f.readText().startsWith("%PDF") && "ilu-ric08-01" in f.readText())
        val bad = api.requestSecBitacora("nope", ctx)
        assertTrue(bad, bad.startsWith("❌ 404: "))
        // A failed request writes no file.
        assertFalse(File(ctx.filesDir, "bitacora-sec-ric08-nope.pdf").exists())
    }
}
