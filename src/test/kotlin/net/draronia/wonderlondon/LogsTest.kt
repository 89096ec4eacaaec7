package net.draronia.wonderlondon

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import net.draronia.wonderlondon.log.AppLogger
import net.draronia.wonderlondon.log.ErrorHandler
import net.draronia.wonderlondon.log.ErrorHandler.ErrorType
import net.draronia.wonderlondon.log.safeCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 6: the logs screen over AppLogger, and ErrorHandler. */
@RunWith(RobolectricTestRunner::class)
class LogsTest : MainActivityTest() {
    /**
     * The file AppLogger writes to. The tests read it back to check the on-disk line format and
     * that clearing empties it.
     */
    private val logFile get() = File(rule.activity.filesDir, "wonderlondon.log")

    /** Logs three entries of its own once the start-up check is done, then opens LOGS. */
    private fun openLogs() {
        // Wait until the start-up check has finished, so the app's own start-up entries are logged
        // before these three. Otherwise the newest-first ordering checks could interleave.
        waitText("● EN LÍNEA")
        AppLogger.e("Prueba", "fallo uno")
        AppLogger.w("Prueba", "aviso dos")
        AppLogger.i("Otro", "info tres")
        tap("LOGS")
        // Seeing this message proves the screen was rendered after the three entries were logged.
        waitText("fallo uno")
    }

    private fun top(text: String) = rule.onNodeWithText(text).getBoundsInRoot().top

    /** The number a stat badge shows: the digits node right above its label (the first node of that text). */
    private fun badge(label: String): Int {
        // Take index 0 because each level label appears twice. The chip tests click index 1, so
        // index 0 is taken to be the badge.
        val l = rule.onAllNodesWithText(label)[0].fetchSemanticsNode().boundsInRoot
        val digits = SemanticsMatcher("digits") { n ->
            n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.singleOrNull()?.text?.all(Char::isDigit) == true
        }
        return rule.onAllNodes(digits).fetchSemanticsNodes().single {
            // The digits node must end at or above the label's top, with 1 px of slack, and be
            // centred horizontally within it. single() fails if no node or several nodes match.
            it.boundsInRoot.bottom <= l.top + 1 && it.boundsInRoot.center.x in l.left..l.right
        }.config[SemanticsProperties.Text].single().text.toInt()
    }

    private fun search(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test fun listsTheAppsEntriesNewestFirstAndWritesThemToTheFile() {
        openLogs()
        // "Opening logs screen" is logged when the screen opens, after the three entries, so with
        // newest first it sits highest.
        assertTrue(top("Opening logs screen") < top("info tres") && top("info tres") < top("fallo uno"))
        // "App started" is among the oldest entries, so it has to be scrolled into view.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("App started"))
        val started = AppLogger.getLogs().first { it.message == "App started" }
        assertTrue(shown(started.time) && shown("MainActivity"))
        val file = logFile.readText()
        // The file line format is "<time> <LEVEL> <tag>: <message>". The whole file text is the
        // failure message, so a mismatch shows its contents.
        assertTrue(file, file.contains("${started.time} INFO MainActivity: App started"))
        assertTrue(file.contains("ERROR Prueba: fallo uno"))
    }

    @Test fun badgesCountEachLevel() {
        openLogs()
        val s = AppLogger.getStats()
        // Badge labels are listed in the same order as the stats fields.
        assertEquals(listOf(s.total, s.debug, s.info, s.warnings, s.errors, s.critical),
            listOf("Total", "DEBUG", "INFO", "WARN", "ERROR", "CRIT").map(::badge))
    }

    @Test fun chipsAndSearchFilter() {
        openLogs()
        // Polls for up to 5 s. Each of the four watched messages must be shown exactly when it is
        // listed, so only() with no arguments means all four are hidden.
        fun only(vararg texts: String) = rule.waitUntil(5_000) {
            listOf("fallo uno", "aviso dos", "info tres", "Opening logs screen").all { shown(it) == (it in texts) }
        }
        // Index 1 is the filter chip; index 0 is the badge label of the same text.
        rule.onAllNodesWithText("WARN")[1].performClick(); only("aviso dos")
        rule.onAllNodesWithText("ERROR")[1].performClick(); only("fallo uno")
        rule.onAllNodesWithText("INFO")[1].performClick(); only("info tres")
        rule.onAllNodesWithText("DEBUG")[1].performClick(); only("Opening logs screen")
        rule.onAllNodesWithText("ALL")[0].performClick(); only("fallo uno", "aviso dos", "info tres", "Opening logs screen")
        // The search matches the tag case-insensitively: "OTRO" finds tag "Otro".
        search("OTRO"); only("info tres")
        search("dos"); only("aviso dos")
        // The level filter and the search combine. ERROR plus "dos" matches nothing.
        rule.onAllNodesWithText("ERROR")[1].performClick(); only()
        rule.onAllNodesWithText("ALL")[0].performClick(); search("zzz"); only()
        assertFalse(shown("App started"))
    }

    @Test fun clearEmptiesEverythingAndAutoRefreshFollowsNewEntries() {
        openLogs()
        tap("🗑️")
        // Clearing also removes the app's start-up entries, not only the test's.
        rule.waitUntil(5_000) { !shown("fallo uno") && !shown("App started") }
        assertEquals(0, AppLogger.getStats().total)
        assertEquals(0, badge("Total"))
        // Clearing also truncates the log file to empty.
        assertEquals("", logFile.readText())

        AppLogger.i("Vivo", "entrada nueva")
        // Advance the compose clock by 1.5 s so the screen's refresh picks up the new entry
        // without any tap.
        rule.mainClock.advanceTimeBy(1_500)
        waitText("entrada nueva")
        assertEquals(1, badge("Total"))

        tap("🔄") // auto-refresh off
        rule.waitForIdle()
        AppLogger.i("Vivo", "entrada tardía")
        // With refresh off, 3 s of clock time passes and the entry must still not appear.
        rule.mainClock.advanceTimeBy(3_000)
        rule.waitForIdle()
        assertFalse(shown("entrada tardía"))
        tap("🔄") // on again
        waitText("entrada tardía")
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test fun errorHandlerClassifiesRetriesAndTimesOut() = runTest {
        val kinds = listOf(ConnectException("c") to ErrorType.NETWORK, UnknownHostException("u") to ErrorType.NETWORK,
            SocketTimeoutException("s") to ErrorType.TIMEOUT, IOException("i") to ErrorType.NETWORK,
            SecurityException("a") to ErrorType.AUTH, IllegalArgumentException("x") to ErrorType.UNKNOWN,
            IllegalStateException("z") to ErrorType.UNKNOWN)
        // handleException logs one error per call, so the error count grows by exactly kinds.size.
        val before = AppLogger.getStats().errors
        val results = kinds.map { ErrorHandler.handleException(it.first, "prueba") }
        assertEquals(kinds.map { it.second }, results.map { it.type })
        // Network and timeout errors are retryable; AUTH and IllegalArgumentException are not.
        // IllegalStateException is UNKNOWN yet still retryable.
        assertEquals(listOf(true, true, true, true, false, false, true), results.map { it.retryable })
        assertEquals(before + kinds.size, AppLogger.getStats().errors)

        var calls = 0
        // maxRetries = 2 means 3 attempts in all. The result carries the last attempt's exception.
        val failed = ErrorHandler.executeWithRetry<Int>(maxRetries = 2, retryDelay = 100) { calls++; throw IOException("intento $calls") }
        assertEquals(3, calls)
        assertEquals("intento 3", failed.exceptionOrNull()?.message)
        // runTest uses virtual time. The waits are 100 ms after attempt 1 and 200 ms after attempt
        // 2, giving 300 in total.
        assertEquals(100L + 200L, currentTime) // linear backoff

        calls = 0
        // A SecurityException is not retryable, so the block runs only once.
        assertTrue(ErrorHandler.executeWithRetry<Int> { calls++; throw SecurityException("no") }.isFailure)
        assertEquals(1, calls)
        calls = 0
        // The first attempt fails and the second returns 7, which is what the result holds.
        assertEquals(7, ErrorHandler.executeWithRetry(retryDelay = 1) { if (++calls < 2) throw ConnectException() else 7 }.getOrNull())

        // A timeout and a thrown ConnectException each map to their own user-facing Spanish
        // message.
        assertEquals("La operación tardó demasiado.",
            ErrorHandler.executeWithTimeout(timeoutMs = 50) { delay(1_000) }.exceptionOrNull()?.message)
        assertEquals("No se pudo conectar al servidor. Verifique su conexión.",
            ErrorHandler.executeWithTimeout<Unit> { throw ConnectException() }.exceptionOrNull()?.message)

        // safeCall turns a thrown exception into null.
        assertNull(safeCall<Int> { throw IllegalStateException() })
        assertEquals(5, safeCall { 5 })
    }
}
