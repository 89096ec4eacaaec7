// THE START, not a test: Robolectric stands in for the Android device. It starts the stand-in
// cockpit and gateway, registers the keystore stand-in, launches MainActivity, opens each screen
// from the cockpit's own buttons and saves a PNG of each under target/screens/.
// Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package net.draronia.wonderlondon.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.Duration
import net.draronia.wonderlondon.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreStandIn.install()
            CockpitStandIn.start()
        }
    }).around(rule)

    private fun settle(text: String, substring: Boolean = true) {
        rule.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        rule.waitForIdle()
    }

    private fun screenshot(name: String) {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
    }

    @Test
    fun start() {
        settle("EN LÍNEA")
        screenshot("cockpit")
        // cockpit button, PNG name, text the filled screen shows, the screen's back button
        val screens = listOf(
            listOf("TELEMETRÍA ILU", "telemetry", "NODOS", "← Volver"),
            listOf("OTA · WIFI", "ota", CockpitStandIn.firmwareVersion, "◀"),
            listOf("CHAT", "chat", "CONECTADO", "← VOLVER"),
            listOf("CONFIG", "settings", "127.0.0.1", "←"),
            listOf("LOGS", "logs", "MainActivity", "←"),
        )
        for ((button, name, shows, back) in screens) {
            rule.onNodeWithText(button, substring = true).performClick()
            settle(shows, substring = name != "chat") // "CONECTADO" alone, not within "DESCONECTADO"
            screenshot(name)
            rule.onAllNodesWithText(back, substring = true)[0].performClick()
            settle(button)
        }
    }
}
