package app.ixvelia.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine: MainActivity under Robolectric, the Android host here, with the
 * stand-in server of stubs/server running. It waits past the splash, prints the texts on the screen
 * and saves a screenshot to target/start.png. Not part of the test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class AppStart {
    init { stubs.server.StubServer.ensureStarted() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        compose.mainClock.advanceTimeBy(System.getProperty("start.wait", "2000").toLong())
        compose.waitForIdle()
        val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        val texts = generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }
            .flatten().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        println("---- screen ----\n" + texts.joinToString("\n") + "\n----------------")
        val file = File("target/start.png").apply { parentFile.mkdirs() }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
