/*
 * Launches MainActivity under Robolectric, waits until the Compose texts stop changing, then
 * prints them and saves the window as a PNG. Setup order matters: the outer rule starts StandIn
 * and registers TvProviderStandIn for the android.media.tv authority before the compose rule
 * launches the activity. The test reads the screen only through texts() and the activity's decor
 * view.
 */
package me.norderio.futuba.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import me.norderio.futuba.tv.stubs.TvProviderStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start command (see README): launches MainActivity under Robolectric on a TV-sized
 * screen, fed by the stand-in video service, lets the first screen settle, prints the texts shown
 * and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is the outer rule, so its before() runs ahead of the compose rule's activity launch.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            StandIn.start()
            Robolectric.setupContentProvider(TvProviderStandIn::class.java, "android.media.tv")
        }
    }).around(compose)

    /**
     * The unmerged tree gives each Text node on its own, and a node holding several strings adds
     * each of them.
     */
    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    @Test fun start() {
        var shown = texts()
        var stable = 0
        val deadline = System.currentTimeMillis() + 20_000
        // Stops once four polls in a row (about a second at 250 ms each) match the previous list,
        // or after 20 s; any change resets the count to 0.
        while (stable < 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(250)
            compose.waitForIdle()
            val now = texts()
            stable = if (now == shown) stable + 1 else 0
            shown = now
        }
        println("== Texts on screen ==")
        shown.forEach { println(it) }
        val view = compose.activity.window.decorView
        // createBitmap throws if the view has a zero width or height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist.
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screen written to ${file.path} (${view.width}x${view.height}) ==")
    }
}
