/*
 * Shows the community screen for the shell's current user and sends the login action to the sync
 * route through the shared navigation controller.
 */
package app.ixvelia.mobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.ixvelia.mobile.features.ShellState
import app.ixvelia.mobile.features.community.CommunityScreen

internal class CommunityDestination(
    private val nav: NavHostController,
    private val shellState: State<ShellState>
) {
    @Composable
    fun AnimatedContentScope.Content(
        entry: NavBackStackEntry,
    ) {
        // The user is read from the shell state while composing, so a change in that state
        // recomposes the screen with the new user.
        CommunityScreen(
            user = shellState.value.user,
            onLogin = { nav.navigate("sync") },
        )
    }

}
