package app.ixvelia.mobile.navigation

import app.ixvelia.mobile.features.ShellViewModel
import kotlinx.coroutines.CoroutineScope

/** Effect that refreshes the shell state once when launched. */
class ShellRefreshEffect(
private val vm: ShellViewModel,
) {
    /**
     * Refreshes on every invocation. The CoroutineScope receiver limits calls to code already
     * running in a scope.
     */
    suspend operator fun CoroutineScope.invoke() {
        vm.refresh()
    }
}
