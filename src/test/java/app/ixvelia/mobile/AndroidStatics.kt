package app.ixvelia.mobile

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider

/**
 * Robolectric makes a new Application, with new folders, for each test, while some Android
 * statics keep the first test's: the view model factory its Application, FileProvider its folders.
 * Tests that reach them forget those first.
 */
object AndroidStatics {
    fun forget() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
