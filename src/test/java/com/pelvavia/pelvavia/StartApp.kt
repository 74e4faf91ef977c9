package com.pelvavia.pelvavia

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * README's start command, not a test (surefire runs it only when named with -Dtest=StartApp):
 * launches MainActivity on a round watch with a stand-in phone node connected, prints the texts on
 * its screen and saves the screen as target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w227dp-h227dp-small-notlong-round-watch-xhdpi-keyshidden-nonav")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = withPhone(app)

    @Test
    fun start() {
        app.waitUntil(5000) { phoneSent("request_state").isNotEmpty() }
        app.waitForIdle()
        println("Texts on screen:")
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("  ${it.text}") }
        val png = File("target/screen.png")
        app.runOnUiThread { saveScreen(app.activity, png) }
        println("Screenshot: ${png.absolutePath}")
    }
}
