package app.ixvelia.mobile

import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import kotlin.coroutines.ContinuationInterceptor

/**
 * Robolectric makes a new Application, with new folders, for each test, while some Android
 * statics keep the first test's: the view model factory its Application, FileProvider its folders.
 * Compose's main-thread dispatcher is one per sandbox too: a task handed to it from another thread
 * (a request that ends) just as a test ends loses its message to Robolectric's reset, and the
 * dispatcher then waits for that message and runs nothing more. Tests that reach them forget those
 * first, and send that dispatcher's waiting tasks on.
 */
object AndroidStatics {
    fun forget() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]
        (AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(main) as Choreographer.FrameCallback).doFrame(System.nanoTime())
    }
}
