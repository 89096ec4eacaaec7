package net.draronia.wonderlondon

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import net.draronia.wonderlondon.log.AppLogger
import net.draronia.wonderlondon.stubs.AndroidKeyStoreStandIn
import net.draronia.wonderlondon.stubs.CockpitStandIn
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * MainActivity under Robolectric on a phone-sized window. The keystore stand-in and the stand-in
 * cockpit are put in place by an outer rule, because the compose rule creates the activity
 * before any @Before runs.
 */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class MainActivityTest {
    /**
     * Registered only through the chain below, so the setup rule's before() runs ahead of activity
     * launch.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // The keystore is installed, the cockpit started and the log cleared before the
            // activity starts, so each test sees only entries logged from launch on.
            AndroidKeyStoreStandIn.install()
            CockpitStandIn.start()
            AppLogger.clear()
        }
    }).around(rule)

    /** Waits (running the main looper and its delayed tasks) until [cond] holds. */
    fun waitFor(ms: Long = 10_000, cond: () -> Boolean) = rule.waitUntil(ms) {
        // Each poll advances the main looper by 20 ms, so posted delayed tasks get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        cond()
    }

    /**
     * This is a substring match; it is true if any node contains the text.
     */
    fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitText(text: String) = waitFor { shown(text) }

    fun tap(text: String) = rule.onNodeWithText(text, substring = true).performClick()
}
