package io.priratia.whooptasker

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import io.priratia.whooptasker.protocol.Gen
import io.priratia.whooptasker.stubs.StandInStrap
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (see README): runs the app under Robolectric as the host would, with the stand-in strap
 * known to the phone, prints each tab's texts and writes a picture of it to target/.
 * Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * The rule launches nothing itself. ActivityScenario starts the activity.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // The strap is known to the phone so that the Pairing tab lists it.
        StandInStrap(Gen.GEN4).knownToPhone()
        TestApp.start().use { scenario ->
            for (tab in listOf("Pairing", "Tasker", "Log")) {
                compose.onNodeWithText(tab).performClick()
                compose.waitForIdle()
                println("== $tab")
                // The unmerged tree keeps every Text node apart, so each string prints on its own
                // line.
                texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // NATIVE graphics mode is needed for draw() to produce real pixels.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    // The path is relative to the working directory of the run. If target/ is
                    // missing, opening the file throws.
                    File("target/tab-${tab.lowercase()}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        }
    }

    /**
     * Collects texts depth-first: a node's own texts come before its children's.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
