package app.ixvelia.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.ixvelia.mobile.features.ShellState
import app.ixvelia.mobile.features.ShellViewModel
import app.ixvelia.mobile.features.profile.NasScreen

class NasDestination(
    private val nav: NavHostController,
    private val vm: ShellViewModel,
    private val shell: State<ShellState>,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Reading shell.value during composition recomposes this screen when the shell state
        // changes. onRefresh refreshes the shell so the new settings show up.
        val s = shell.value
        NasScreen(userId = s.user.id, onBack = { nav.popBackStack() }, onRefresh = vm::refresh)
    }
}
