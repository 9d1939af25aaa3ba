// START COMMAND, test side only (not app code): starts the app under Robolectric, its host here.
//   mvn -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// Launches MainActivity with the camera and microphone permissions granted and the stand-in back
// and front cameras (StandInCameras), lets it settle, prints the screen's UI tree (texts and
// content descriptions) and writes a PNG screenshot to target/start-screen.png. The class name
// does not match the test patterns, so plain `mvn test` does not run it.
package dev.timefield.app.stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import dev.timefield.app.MainActivity
import dev.timefield.app.awaitCamera
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInDevice()).around(compose)

    @Test
    fun start() {
        // Let the camera bind and the first frames of the UI settle.
        compose.awaitCamera()
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()

        println("== UI tree (text / content description) ==")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { dump(it, 0) }

        val out = File("target/start-screen.png")
        out.parentFile.mkdirs()
        val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${out.absolutePath} (${bitmap.width}x${bitmap.height}) ==")
    }

    private fun dump(node: SemanticsNode, depth: Int) {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val description = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val line = listOfNotNull(text?.let { "text=\"$it\"" }, description?.let { "description=\"$it\"" })
        if (line.isNotEmpty()) println("  ".repeat(depth) + line.joinToString(" "))
        node.children.forEach { dump(it, if (line.isNotEmpty()) depth + 1 else depth) }
    }
}
